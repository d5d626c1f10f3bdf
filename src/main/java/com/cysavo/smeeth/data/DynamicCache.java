package com.cysavo.smeeth.data;

import com.cysavo.smeeth.data.model.DynamicItem;

import java.util.ArrayList;

/**
 * In-memory hand-over of a post list between a list screen and the older post pagers: the opener
 * saves the list, the pager reads it, and the pager saves its edits back on exit.
 */
public class DynamicCache {
    private static final DynamicCache INSTANCE = new DynamicCache();
    private ArrayList<DynamicItem> list = new ArrayList<>();

    public static DynamicCache getInstance() {
        return INSTANCE;
    }

    public static ArrayList<DynamicItem> getList() {
        return INSTANCE.list;
    }

    public ArrayList<DynamicItem> getDynamicList() {
        return list;
    }

    public void saveList(ArrayList<DynamicItem> items) {
        list = items != null ? items : new ArrayList<DynamicItem>();
    }

    public void saveDynamicList(ArrayList<DynamicItem> items) {
        saveList(items);
    }
}
