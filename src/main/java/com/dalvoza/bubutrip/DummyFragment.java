package com.dalvoza.bubutrip;

import android.support.v4.app.Fragment;

/**
 * ViewPager 只用來切換分頁標籤, 內容由 Activity 自己繪製
 */
public class DummyFragment extends Fragment {
}
