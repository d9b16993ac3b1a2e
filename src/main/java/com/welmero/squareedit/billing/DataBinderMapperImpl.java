/*
 * A data-binding mapper that maps no layouts, so every lookup misses. Both getDataBinder overloads
 * and convertBrIdToString return null, and getLayoutId returns 0.
 */
package com.welmero.squareedit.billing;

import android.util.SparseIntArray;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class DataBinderMapperImpl extends DataBinderMapper {

  private static final SparseIntArray emptyIntArray = new SparseIntArray(0);

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // The SparseIntArray is created empty and never filled, and its get returns 0 for a missing
    // key, so every non-null tag maps to 0, the same as a null tag.
    return tag == null ? 0 : emptyIntArray.get(tag.hashCode());
  }

  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }
}
