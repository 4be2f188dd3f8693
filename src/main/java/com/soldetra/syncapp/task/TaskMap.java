/*
 * Indexes metadata tasks by file name and by row position: tasks maps name to task, itasks name to
 * position, and stasks position back to name. put and remove update all three, and position
 * lookups resolve through the name.
 */
package com.soldetra.syncapp.task;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.Collection;
import java.util.HashMap;

public class TaskMap {
  @NonNull
  private HashMap<String, ItemMetadataTask> tasks = new HashMap<>();
  @NonNull
  private HashMap<String, Integer> itasks = new HashMap<>();
  @NonNull
  private SparseArray<String> stasks = new SparseArray<>();

  public boolean containsKey(String filename) {
    return tasks.containsKey(filename);
  }

  public boolean containsIndex(Integer index) {
    return tasks.containsKey(stasks.get(index));
  }

  public ItemMetadataTask get(Integer index) {
    return tasks.get(stasks.get(index));
  }

  public void put(String name, Integer index, ItemMetadataTask task) {
    tasks.put(name, task);
    itasks.put(name, index);
    stasks.put(index, name);
  }

  public void clear() {
    tasks.clear();
    itasks.clear();
    stasks.clear();
  }

  @NonNull
  public Collection<ItemMetadataTask> values() {
    return tasks.values();
  }

  public void remove(String name) {
    // Unboxing the stored position throws if the name is absent, so callers check containsKey
    // first.
    int index = itasks.get(name);
    tasks.remove(name);
    itasks.remove(name);
    stasks.remove(index);
  }
}
