package com.obreza.premium.model;

/** An entry of the server list; MainActivity keeps a list of them and reads nothing from it. */
public class ServerListModel {
}
