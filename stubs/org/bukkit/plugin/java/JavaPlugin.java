// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private File dataFolder;
	private FileConfiguration config;

	// How the server hands the plug-in its server and data folder before onEnable
	public final void init(Server server, File dataFolder){
		this.server = server;
		this.dataFolder = dataFolder;
	}

	public Server getServer(){
		return server;
	}

	public File getDataFolder(){
		return dataFolder;
	}

	/**
	 * Reads only the file; Bukkit's getConfig also takes defaults from the config.yml packed in
	 * the plug-in jar.
	 */
	public FileConfiguration getConfig(){
		if(config == null){
			config = new FileConfiguration();
			File file = new File(dataFolder, "config.yml");
			try{
				if(file.exists()){
					config.load(file);
				}
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
		return config;
	}

	public void saveConfig(){
		try{
			getConfig().save(new File(dataFolder, "config.yml"));
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}

	public void onEnable(){
	}

	public void onDisable(){
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		return false;
	}
}
