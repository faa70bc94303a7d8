package com.obnerio.waypoints;

import java.io.Serializable;

import org.bukkit.Location;

/**
 * This class is just a deconstructed form of Location. All of Location's values are copied into plain fields so that
 * waypoints can be serialized to file.
 */
public class DeconLocation implements Serializable{
	/**
	 * Existing Waypoints.ser files carry this id. Changing it, or the field layout, makes
	 * readObject in loadFiles fail, and the stored waypoints are then not loaded.
	 */
	private static final long serialVersionUID = 5901337L;
	// Object that is used inside each arraylist. When Created all of Location's values will be copied to it.
	private double x,y,z;
	private float pitch,yaw;
	private String worldName,locationName;

	/**
	 * The waypoint name becomes the literal "World", not the world's own name.
	 */
	public DeconLocation(Location loc){
		this(loc,"World");

	}
	public DeconLocation(Location waypoint, String name) {
		x = waypoint.getX();
		y = waypoint.getY();
		z = waypoint.getZ();
		pitch = waypoint.getPitch();
		yaw = waypoint.getYaw();
		// Only the world's name is stored. The World is looked up again by this name when the
		// location is rebuilt.
		worldName = waypoint.getWorld().getName();
		locationName = name;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public float getPitch() {
		return pitch;
	}

	public float getYaw() {
		return yaw;
	}

	public String getWorldName() {
		return worldName;
	}
	
	public String getLocationName(){
		return locationName;
	}

}
