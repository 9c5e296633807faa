/*
 * Groups pictures under one date string, and getCount returns 0 while no list exists.
 */
package com.quasano.pictwitter.profile;

import com.quasano.pictwitter.beans.PicStreamRow;

import java.util.ArrayList;
import java.util.List;

public class ProfilePicRow {
	private List<PicStreamRow> pics = null;
	private String date;
	/**
	 * Leaves pics null, so addPic needs the String constructor first.
	 */
	public ProfilePicRow()
	{
		
	}
	
	public ProfilePicRow(String d)
	{
		date = d;
		pics = new ArrayList<PicStreamRow>();
	}
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public List<PicStreamRow> getPics() {
		return pics;
	}

	public void addPic(PicStreamRow pic) {
		this.pics.add(pic);
	}

	public int getCount()
	{
		return pics != null ? pics.size() : 0;
	}
}
