package org.bukkit.plugin.java;

import java.util.logging.Logger;

/**
 * Stand-in for Bukkit's JavaPlugin, the base class of a server plug-in. No Bukkit server runs here:
 * whoever hosts the plug-in creates it and calls onEnable() and onDisable() itself.
 */
public abstract class JavaPlugin {
	private final Logger logger = Logger.getLogger(getClass().getSimpleName());

	public void onEnable() {
	}

	public void onDisable() {
	}

	public Logger getLogger() {
		return logger;
	}
}
