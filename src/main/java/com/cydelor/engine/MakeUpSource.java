package com.cydelor.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * On/off status (1 open, 0 closed) of each face-part group of one pack, keyed by the group's id
 * string, and the groups in the order the pack first used them.
 */
public class MakeUpSource {
    public Map<String, Integer> makeUpIdMap = new HashMap<String, Integer>();
    public List<String> makeUpIdTagList = new ArrayList<String>();
}
