/*
 * Small stand-in for the Android Support Library's Fragment: the framework android.app.Fragment,
 * run by the framework fragment manager (getArguments, setArguments, onCreateView, getActivity...).
 */
package android.support.v4.app;

/**
 * A framework Fragment, unlike the library's own class.
 */
public class Fragment extends android.app.Fragment {
}
