/*
 * Keeps the last playback position of each audio row in two static parallel lists, least recently
 * set first.
 */
package com.briterex.main.helpers;

import java.util.ArrayList;
import java.util.List;

public class AudioHelper {
	/**
	 * Index i of this list pairs with index i of currentPositionArray, so setAudioDetails changes
	 * both together.
	 */
	private static ArrayList<String> rowIdArray = new ArrayList<>();
	private static ArrayList<Integer> currentPositionArray = new ArrayList<>();


	// Stores the playback position for a row; an existing entry is moved to the end.
	public static void setAudioDetails(String rowId,int currentPosition){
		if(rowIdArray.isEmpty()){
			rowIdArray.add(rowId);
			currentPositionArray.add(currentPosition);
		}else if(rowIdArray.contains(rowId)){
			// For rows [a, b], setting a again gives [b, a] with a's new position.
			int index = rowIdArray.indexOf(rowId);
			rowIdArray.remove(index);
			currentPositionArray.remove(index);
			rowIdArray.add(rowId);
			currentPositionArray.add(currentPosition);
		}else{
			rowIdArray.add(rowId);
			currentPositionArray.add(currentPosition);
		}
	}


	public List<String> getRowIdArray(){
		return  rowIdArray;
	}

	public List<Integer> getCurrentPositionArray(){
		return  currentPositionArray;
	}

}
