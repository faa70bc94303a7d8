/*
 * Lets operators save named waypoints, then list, delete and teleport to them, and respawns a dead
 * player at the nearest waypoint in the world where they died. Waypoints live in one map from
 * world name to a list of DeconLocation; after each successful set or delete, and on disable, the
 * whole map is serialized to Waypoints.ser, and onEnable reads it back. A death listener records
 * each player's death location by player name, and the respawn listener reads and clears it.
 * onEnable must load the file before loading worlds, because loadWorlds walks the map's keys.
 */
package com.obnerio.waypoints;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class WaypointsMain extends JavaPlugin {

	//Handling basic plugin tasks
	private FileConfiguration config;

	//Last death location of each player, keyed by player name
	private HashMap<String, Location> playerDeathLocations = new HashMap<String, Location>();    

	//File that all waypoints are serialized to
	private File locationsFile;  

	//This stores waypoints that players have created, grouped by world name
	private HashMap<String, ArrayList<DeconLocation>> waypoints = new HashMap<String, ArrayList<DeconLocation>>();

	/**
	 * loadFiles runs first so that waypoints holds the saved map when loadWorlds loads or creates
	 * each world named by its keys; reversed, no worlds would be loaded. The anonymous listener
	 * shares playerDeathLocations and waypoints with this class.
	 */
	public void onEnable(){
		loadFiles();
		loadWorlds();

		// This event handler registration code is inside our onEnable method.
		getServer().getPluginManager().registerEvents(new Listener() {
			@EventHandler
			public void onPlayerRespawn(PlayerRespawnEvent event){
				// When no world has waypoints, the stored death location is left in place and is
				// overwritten by the player's next death.
				if(waypoints.size() > 0) {
					Player player = event.getPlayer();
					Location deathLocation = playerDeathLocations.get(player.getName());
					if(deathLocation != null){
						// closestWaypoint returns null when the death world has no waypoints, so
						// the server's default respawn location is kept.
						Location closest = closestWaypoint(deathLocation);
						if(closest != null){
							event.setRespawnLocation(closest);
						}
					}
					// Removing the entry means one death location is used for at most one respawn.
					playerDeathLocations.remove(player.getName());
				}
			}

			@EventHandler
			public void onPlayerDeath(PlayerDeathEvent event){
				Player player = event.getEntity();
				// put replaces any earlier entry, so only the latest death per player name is
				// kept.
				playerDeathLocations.put(player.getName(), player.getLocation());
			}
		}, this);

	}

	/**
	 * Runs a subcommand only for the wp or waypoint label with at least one argument, sent by the
	 * console or an operator. It returns true on every path, so Bukkit never adds its own usage
	 * message.
	 */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		Player player = null;
		if(sender instanceof Player){
			player = (Player)sender;
		}

		// player stays null for the console and any other non-player sender, and such senders skip
		// the op check.
		if((label.equalsIgnoreCase("wp") || label.equalsIgnoreCase("waypoint")) && args.length > 0 && (player == null || player.isOp())){
			// set needs a player because the waypoint is taken from the player's current location.
			if(args[0].equalsIgnoreCase("set") && player != null && args.length == 2){
				if(setWaypoint(player.getLocation(), args[1])){
					sender.sendMessage(ChatColor.GREEN + "Waypoint saved as " + args[1]);
				}
				else{
					sender.sendMessage(ChatColor.RED + args[1] + " already exists");
				}
			}

			else if(args[0].equalsIgnoreCase("set") && player == null){
				sender.sendMessage("This command is for players only");
			}

			else if(args[0].equalsIgnoreCase("set") && player != null && args.length > 2){
				sender.sendMessage("Too many arguments; /wp || /waypoint [set] <name>");
			}

			else if(args[0].equalsIgnoreCase("set") && player != null && args.length < 2){
				sender.sendMessage("Too few arguments; /wp || /waypoint [set] <name>");
			}

			else if(args[0].equalsIgnoreCase("delete") && args.length == 2){
				if(deleteWaypoint(args[1])){
					if(player != null) {
						sender.sendMessage(ChatColor.GREEN + "Waypoint " + args[1] + " was deleted");
					}
					else{
						sender.sendMessage("Waypoint " + args[1] + " was deleted");
					}
				}
				else{
					if(player != null){
						sender.sendMessage(ChatColor.RED + args[1] + " was not found");
					}
					else{
						sender.sendMessage(args[1] + " was not found");
					}
				}
			}

			else if(args[0].equalsIgnoreCase("delete") && args.length > 2){
				sender.sendMessage("Too many arguments; /wp || /waypoint [delete] <name>");
			}

			else if(args[0].equalsIgnoreCase("delete") && args.length < 2){
				sender.sendMessage("Too few arguments; /wp || /waypoint [delete] <name>");
			}
			
			else if(args[0].equalsIgnoreCase("list") && args.length > 2){
				sender.sendMessage("Too many arguments; /wp || /waypoint <list>");
			}

			else if(args[0].equalsIgnoreCase("list") && args.length == 2){
				if(waypoints.isEmpty()){
					sender.sendMessage("It seems you have not created any waypoints yet. type /wp || /waypoint [set] <name> to create one");
				}
				else{
					// A world appears as a key only while it holds at least one waypoint, because
					// deleteWaypoint drops emptied lists.
					if(waypoints.containsKey(args[1])){
						ArrayList<DeconLocation> list = waypoints.get(args[1]);
						sender.sendMessage("::" + args[1] + "::");
						for(int i = 0; i < list.size(); i++){
							if(player != null){
								sender.sendMessage(ChatColor.GREEN + list.get(i).getLocationName());
							}
							else{
								sender.sendMessage(list.get(i).getLocationName());
							}
						}
						return true;
					}
					else{
						if(player != null){
							sender.sendMessage(ChatColor.RED + "That world does not exist");
						}
						else{
							sender.sendMessage("That world does not exist");
						}
					}
				}
			}

			else if(args[0].equalsIgnoreCase("list") && args.length == 1){
				if(!waypoints.isEmpty()){
					for(Map.Entry<String, ArrayList<DeconLocation>> entry : waypoints.entrySet()){
						ArrayList<DeconLocation> value = entry.getValue();
						sender.sendMessage("::" + entry.getKey() + "::");
						for(int i = 0; i < value.size(); i++){
							if(player != null){
								sender.sendMessage(ChatColor.GREEN + value.get(i).getLocationName());
							}
							else{
								sender.sendMessage(value.get(i).getLocationName());
							}
						}
					}
					return true;
				}
				else{
					sender.sendMessage("It seems you have not created any waypoints yet. type /wp || /waypoint [set] <name> to create one");
				}
			}
			
			else if(args[0].equalsIgnoreCase("tp") && args.length == 2 && player != null){
				if(player != null){
					// All worlds are searched, and the first waypoint whose name matches
					// case-insensitively is used; the Location is rebuilt from the stored fields
					// with the world looked up by name.
					for(Map.Entry<String, ArrayList<DeconLocation>> entry : waypoints.entrySet()){
						ArrayList<DeconLocation> list = entry.getValue();
						for(int i = 0; i < list.size(); i++){
							if(args[1].equalsIgnoreCase(list.get(i).getLocationName())){
								World world = getServer().getWorld(list.get(i).getWorldName());
								double x = list.get(i).getX(); double y = list.get(i).getY(); double z = list.get(i).getZ();
								float yaw = list.get(i).getYaw(); float pitch = list.get(i).getPitch();
								player.teleport(new Location(world, x, y, z, yaw, pitch));
								return true;
							}
						}						
					}
					sender.sendMessage(ChatColor.RED + "That location does not exist");
					return true;
				}
			}
			
			else if(args[0].equalsIgnoreCase("tp") && args.length == 2 && player == null){
				sender.sendMessage("This command is for players only");
			}
			
			else if(args[0].equalsIgnoreCase("tp") && args.length > 2){
				sender.sendMessage("Too many arguments; /wp || /waypoint [tp] <waypoint name>");
			}
			
			else if(args[0].equalsIgnoreCase("tp") && args.length < 2){
				sender.sendMessage("Too few arguments; /wp || /waypoint [tp] <waypoint name>");
			}
			
			else{
				sender.sendMessage("/wp || /waypoint [set] <name>");
				sender.sendMessage("/wp || /waypoint [delete] <name>");
				sender.sendMessage("/wp || /waypoint [list]");
				sender.sendMessage("/wp || /waypoint [list] <worldname>");
				sender.sendMessage("/wp || /waypoint [tp] <waypoint name>");
			}
		}
		else{
			// Reached when the label does not match, when there are no arguments, or when a player
			// is not an operator.
			if(player != null && !player.isOp()){
				sender.sendMessage(ChatColor.RED + "That command is for OP use only");
			}
			else{
				sender.sendMessage("/wp || /waypoint [set] <name>");
				sender.sendMessage("/wp || /waypoint [delete] <name>");
				sender.sendMessage("/wp || /waypoint [list]");
				sender.sendMessage("/wp || /waypoint [list] <worldname>");
				sender.sendMessage("/wp || /waypoint [tp] <waypoint name>");
			}
		}
		return true;
	}


	/**
	 * Waypoint names are unique across all worlds, ignoring case: with "Home" saved, setting
	 * "home" in any world returns false and writes nothing. A new name is appended to its world's
	 * list, which is created for the first waypoint in that world, and the whole map is saved.
	 */
	public boolean setWaypoint(Location waypoint, String name){
		String worldName = waypoint.getWorld().getName();
		//First Check if waypoint exists

		for(Map.Entry<String, ArrayList<DeconLocation>> entry : waypoints.entrySet()){
			ArrayList<DeconLocation> list = entry.getValue();
			for(int i = 0; i < list.size(); i++){
				if(name.equalsIgnoreCase(list.get(i).getLocationName())){
					return false;
				}
			}
		}


		if(waypoints.containsKey(worldName)){
			ArrayList<DeconLocation> list = waypoints.get(worldName);
			list.add(new DeconLocation(waypoint, name));
			waypoints.put(worldName, list);
			saveFiles();
		}
		else{
			ArrayList<DeconLocation> list = new ArrayList<DeconLocation>();
			list.add(new DeconLocation(waypoint, name));
			waypoints.put(worldName, list);
			saveFiles();
		}
		return true;
	}

	/**
	 * Removes the first waypoint whose name matches case-insensitively and saves. It returns right
	 * after changing the list and the map, so neither loop goes on over a changed collection,
	 * which could otherwise throw ConcurrentModificationException.
	 */
	private boolean deleteWaypoint(String name) {
	
		for(Map.Entry<String, ArrayList<DeconLocation>> entry : waypoints.entrySet()){
			ArrayList<DeconLocation> list = entry.getValue();
			for(int i = 0; i < list.size(); i++){
				if(name.equalsIgnoreCase(list.get(i).getLocationName())){
					list.remove(i);
					// An emptied list removes its world key, which keeps the rule that each key
					// has at least one waypoint.
					if(list.size() == 0){
						waypoints.remove(entry.getKey());
					}
					else{
						waypoints.put(entry.getKey(), list);
					}
					saveFiles();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only waypoints in the death world are considered, so distance is never asked between two
	 * worlds. The first waypoint seeds closest, and a later one replaces it only when strictly
	 * nearer, so ties keep the earlier entry. Example: death at (0,64,0), A at (10,64,0) with
	 * distance 10, B at (0,64,6) with distance 6; B is returned.
	 */
	private Location closestWaypoint(Location playerDeathLocation) {
		Location closest = null;
		String worldName = playerDeathLocation.getWorld().getName();
		if(waypoints.containsKey(worldName)){
			ArrayList<DeconLocation> list = waypoints.get(worldName);
			for(int i = 0; i < list.size(); i++){
				World world = getServer().getWorld(list.get(i).getWorldName());
				double x = list.get(i).getX();
				double y = list.get(i).getY();
				double z = list.get(i).getZ();
				float yaw = list.get(i).getYaw();
				float pitch = list.get(i).getPitch();
				Location waypointLocation = new Location(world, x,y,z,yaw,pitch);
				if(i == 0){
					closest = waypointLocation;
				}
				else{
					if(playerDeathLocation.distance(waypointLocation) < playerDeathLocation.distance(closest)){
						closest = waypointLocation;
					}
				}
			}
		}
		return closest;
	}

	/**
	 * WorldCreator.createWorld loads the named world, or generates it if it does not exist, so
	 * waypoint worlds are available to getWorld.
	 */
	private void loadWorlds() {
		for(String world : waypoints.keySet()){
			WorldCreator.name(world).createWorld();
		}
	}

	/**
	 * Writes a placeholder config when config.yml is missing. A missing waypoint file is created
	 * empty and the map stays empty. If reading fails, for example on a zero-length file that was
	 * never saved to, the exception is printed and waypoints keeps its initial empty map, because
	 * the assignment never runs.
	 */
	private void loadFiles() {
		config = getConfig();
		File configFile = new File(getDataFolder() + File.separator + "config.yml");
		locationsFile = new File(getDataFolder() + File.separator + "Waypoints.ser");

		if(!configFile.exists()){
			//Load default config into file
			config.set("Expecting.Something.Here", "Soon");
			saveConfig();
		}

		if(!locationsFile.exists()){
			try {
				locationsFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else{
			//read info into program
			try{
				FileInputStream fis = new FileInputStream(locationsFile);
				ObjectInputStream ois = new ObjectInputStream(fis);
				// The cast is unchecked: the file must hold a HashMap of world names to
				// DeconLocation lists, or errors appear later when it is used.
				waypoints = (HashMap<String, ArrayList<DeconLocation>>)ois.readObject();
				ois.close();
			}
			catch(FileNotFoundException e){
				e.printStackTrace();
			}
			catch(ClassNotFoundException e){
				e.printStackTrace();
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each call overwrites the file with the entire current map, not only the change, and then
	 * saves the plugin config.
	 */
	private void saveFiles(){
		try {
			FileOutputStream fos = new FileOutputStream(locationsFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(waypoints);
			oos.flush();
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		saveConfig();
	}

	/**
	 * Writes the current map on shutdown.
	 */
	public void onDisable(){
		saveFiles();
	}
}
