package com.welmero.squareedit.billing;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

/**
 * Data binding mapper that registers no layouts; the empty array backs lookups that find nothing.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  private static final SparseIntArray emptyIntArray = new SparseIntArray(0);

}
