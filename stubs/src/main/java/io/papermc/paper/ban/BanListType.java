// Stand-in for Paper's io.papermc.paper.ban.BanListType: which ban list to use.
package io.papermc.paper.ban;

public enum BanListType { PROFILE }
