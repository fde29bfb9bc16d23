package com.belsanor.filemanager.actions;

import android.content.Context;

import com.belsanor.filemanager.R;

import java.util.ArrayList;

public class BuildActions {

    /**
     * Cached list of actions, built on first use.
     */
	private static ArrayList<Action> actions;
	
	/**
	 * Labels are resolved with the first caller's context only. Later calls return the same cached
	 * list and ignore their context argument.
	 */
	public static ArrayList<Action> buildActions(Context context){
		if(actions == null){	
			actions = new ArrayList<Action>();
			actions.add(new Action(R.drawable.ic_list_item_files, context.getString(R.string.action_my_files)));
			actions.add(new Action(R.drawable.ic_list_item_documents, context.getString(R.string.action_my_documents)));
			actions.add(new Action(R.drawable.ic_list_item_my_app, context.getString(R.string.action_my_apps)));
			actions.add(new Action(R.drawable.ic_list_item_cloud, context.getString(R.string.action_my_cloud)));
		}
		
		return actions;
	}
}
