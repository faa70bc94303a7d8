// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit;

public class WorldCreator {
	private final String name;

	public WorldCreator(String name){
		this.name = name;
	}

	public static WorldCreator name(String name){
		return new WorldCreator(name);
	}

	public String name(){
		return name;
	}

	public World createWorld(){
		return Bukkit.getServer().createWorld(this);
	}
}
