package com.fenvozo.livestore.dlgfragment;

/**
 * Language choice dialog. The present code uses only its listener contract: the picked row is
 * reported as a position in the language list that was shown.
 */
public class LanguageDlgFragment {

    /** Receives the position of the language the user picked. */
    public interface ItemPositionListener {
        void onItemPosition(int position);
    }
}
