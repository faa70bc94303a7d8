// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
	PluginManager getPluginManager();

	World getWorld(String name);

	World createWorld(WorldCreator creator);
}
