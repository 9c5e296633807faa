/*
 * Pairs one PicStreamRow with a mutable list of its CommentsListRow entries, which callers append
 * to in display order.
 */
package com.quasano.pictwitter.beans;

import com.quasano.pictwitter.comments.CommentsListRow;

import java.util.ArrayList;
import java.util.List;

public class PicStreamRowExtend {
	private PicStreamRow picStreamRow;
	private List<CommentsListRow> commentsListRowList;
	
	/**
	 * Leaves the list null, so setCommentsListRowList must be called before addCommentsListRow.
	 */
	public PicStreamRowExtend(){
		
	}
	
	/**
	 * Starts with an empty list.
	 */
	public PicStreamRowExtend(PicStreamRow row){
		this.picStreamRow = row;
		this.commentsListRowList = new ArrayList<CommentsListRow>(); 
	}
	
	public PicStreamRow getPicStreamRow() {
		return picStreamRow;
	}
	public void setPicStreamRow(PicStreamRow picStreamRow) {
		this.picStreamRow = picStreamRow;
	}
	/**
	 * Returns the same list object that addCommentsListRow appends to, so the caller sees later
	 * additions.
	 */
	public List<CommentsListRow> getCommentsListRowList() {
		return commentsListRowList;
	}
	public void setCommentsListRowList(List<CommentsListRow> commentsListRowList) {
		this.commentsListRowList = commentsListRowList;
	}

	public void addCommentsListRow(CommentsListRow commentsListRow){
		this.commentsListRowList.add(commentsListRow);
	}
}
