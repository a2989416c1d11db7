/*
 * Holds one audio track's details and file path as plain public fields.
 */
package com.WelveRel.BabyMat;

public class Song {
	public String artist;
	public String name;
	public long album_id;
	public String album;
	public String path;
	public long id;
	public int duration;
}
