// Stand-in for a Minecraft server, which can't be had here: it loads the plug-in named in plugin.yml,
// keeps worlds and players by name, and turns console lines into commands and player events.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager {
	private final PrintStream out;
	private final Map<String, World> worlds = new HashMap<String, World>();
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final Map<String, StandInPlayer> players = new HashMap<String, StandInPlayer>();
	private final Map<Method, Listener> handlers = new LinkedHashMap<Method, Listener>();
	private final JavaPlugin plugin;

	private final CommandSender console = new CommandSender(){
		public void sendMessage(String message){
			out.println(message);
		}

		public String getName(){
			return "CONSOLE";
		}

		public boolean isOp(){
			return true;
		}
	};

	@SuppressWarnings("unchecked")
	public StandInServer(File pluginsFolder, PrintStream out) throws Exception{
		this.out = out;
		Bukkit.setServer(this);
		createWorld(WorldCreator.name("world"));
		Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
		plugin = (JavaPlugin)Class.forName((String)description.get("main")).getDeclaredConstructor().newInstance();
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>)description.get("commands");
		for(Map.Entry<String, Map<String, Object>> entry : declared.entrySet()){
			Command command = new Command(entry.getKey()){};
			commands.put(command.getName(), command);
			List<String> aliases = (List<String>)entry.getValue().get("aliases");
			if(aliases != null){
				for(String alias : aliases){
					commands.put(alias, command);
				}
			}
		}
		plugin.init(this, new File(pluginsFolder, (String)description.get("name")));
		plugin.onEnable();
	}

	public static void main(String[] args) throws Exception{
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		new StandInServer(new File("plugins"), out).run(new BufferedReader(new InputStreamReader(System.in, "UTF-8")));
	}

	// Takes console lines until "stop" or the end of input, then disables the plug-in
	public void run(BufferedReader in) throws IOException{
		String line;
		while((line = in.readLine()) != null && !line.trim().equals("stop")){
			if(!line.trim().isEmpty()){
				execute(line.trim().split("\\s+"));
			}
		}
		plugin.onDisable();
	}

	public void execute(String... words){
		if(words[0].equals("op")){
			player(words[1]).op = true;
		}
		else if(words[0].equals("tp")){
			World world = createWorld(WorldCreator.name(words[2]));
			player(words[1]).teleport(new Location(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]),
					Double.parseDouble(words[5]), Float.parseFloat(words[6]), Float.parseFloat(words[7])));
		}
		else if(words[0].equals("kill")){
			Player player = player(words[1]);
			callEvent(new PlayerDeathEvent(player));
			PlayerRespawnEvent respawn = new PlayerRespawnEvent(player, spawn());
			callEvent(respawn);
			player.teleport(respawn.getRespawnLocation());
		}
		else if(words.length > 1 && words[1].startsWith("/")){
			dispatch(player(words[0]), words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
		}
		else{
			dispatch(console, words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}

	private void dispatch(CommandSender sender, String label, String[] args){
		Command command = commands.get(label.toLowerCase());
		if(command == null){
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
		}
		else{
			// The result is ignored; Bukkit sends the command's plugin.yml usage text, if any,
			// when onCommand returns false.
			plugin.onCommand(sender, command, label, args);
		}
	}

	private StandInPlayer player(String name){
		if(!players.containsKey(name)){
			players.put(name, new StandInPlayer(name));
		}
		return players.get(name);
	}

	private Location spawn(){
		return new Location(getWorld("world"), 0, 64, 0, 0, 0);
	}

	public PluginManager getPluginManager(){
		return this;
	}

	public World getWorld(String name){
		return worlds.get(name);
	}

	/**
	 * Only makes a named handle; a real server loads or generates the world.
	 */
	public World createWorld(WorldCreator creator){
		final String name = creator.name();
		if(!worlds.containsKey(name)){
			worlds.put(name, new World(){
				public String getName(){
					return name;
				}
			});
		}
		return worlds.get(name);
	}

	public void registerEvents(Listener listener, Plugin plugin){
		for(Method method : listener.getClass().getDeclaredMethods()){
			if(method.isAnnotationPresent(EventHandler.class)){
				method.setAccessible(true);
				handlers.put(method, listener);
			}
		}
	}

	public void callEvent(Event event){
		for(Map.Entry<Method, Listener> handler : handlers.entrySet()){
			if(handler.getKey().getParameterTypes()[0].isInstance(event)){
				try{
					handler.getKey().invoke(handler.getValue(), event);
				}
				catch(ReflectiveOperationException e){
					// A failing handler ends the event here, whereas Bukkit logs the error and
					// calls the remaining handlers.
					throw new IllegalStateException(e);
				}
			}
		}
	}

	private class StandInPlayer implements Player {
		private final String name;
		private Location location = spawn();
		private boolean op;

		StandInPlayer(String name){
			this.name = name;
		}

		public void sendMessage(String message){
			out.println("[" + name + "] " + message);
		}

		public String getName(){
			return name;
		}

		public boolean isOp(){
			return op;
		}

		public Location getLocation(){
			return location;
		}

		public boolean teleport(Location location){
			this.location = location;
			out.println(name + " is at " + location.getWorld().getName() + " " + location.getX() + " " + location.getY() + " "
					+ location.getZ() + " " + location.getYaw() + " " + location.getPitch());
			return true;
		}
	}
}
