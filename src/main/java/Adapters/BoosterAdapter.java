package Adapters;

import Interfaces.OnItemClickListener;

import Models.Package;

import android.app.Activity;

import java.util.List;

/**
 * Lists the boosters of one category in the booster dialog. The packages it gets have the type
 * "booster", which MyPlansAdapter already lays out as booster items.
 */
public class BoosterAdapter extends MyPlansAdapter {

    public BoosterAdapter(List<Package> list, Activity activity, OnItemClickListener listener){
        super(list, activity, listener);
    }

}
