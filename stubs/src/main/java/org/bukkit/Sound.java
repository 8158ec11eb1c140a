// Stand-in for Paper's org.bukkit.Sound: the sounds the plugin plays (the stand-in plays none).
package org.bukkit;

public enum Sound { UI_BUTTON_CLICK, BLOCK_NOTE_BLOCK_PLING, BLOCK_NOTE_BLOCK_BASS }
