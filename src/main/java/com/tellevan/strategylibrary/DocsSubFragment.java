package com.tellevan.strategylibrary;

import androidx.fragment.app.Fragment;

/**
 * A docs page. DEV_show_in_developer_email keeps the last generated unit sheet for developers.
 */
public class DocsSubFragment extends Fragment {
    public static String DEV_show_in_developer_email;
}
