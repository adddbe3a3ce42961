/*
 * Empty fragment with no layout, state or behaviour.
 */
package com.dravator.softportals.ui.fragments;

import androidx.fragment.app.Fragment;

public class SubjectsAverageFragment extends Fragment {
}
