package compat;

import android.app.RemoteInput;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.List;

/**
 * Packs notification action extras for the older platform levels that keep them in the
 * notification's own extras.
 */
public class ActionExtras {

    /**
     * Keys each non-null bundle by its action's position; null when there is none.
     */
    public static SparseArray<Bundle> toSparseArray(List<Bundle> actionExtras) {
        SparseArray<Bundle> array = null;
        for (int i = 0; i < actionExtras.size(); i++) {
            Bundle extras = actionExtras.get(i);
            if (extras != null) {
                if (array == null) {
                    array = new SparseArray<>();
                }
                array.put(i, extras);
            }
        }
        return array;
    }

    /**
     * One bundle for each remote input; null for none.
     */
    public static Bundle[] toBundles(RemoteInput[] remoteInputs) {
        if (remoteInputs == null) {
            return null;
        }
        Bundle[] bundles = new Bundle[remoteInputs.length];
        for (int i = 0; i < remoteInputs.length; i++) {
            Bundle bundle = new Bundle();
            bundle.putString("resultKey", remoteInputs[i].getResultKey());
            bundle.putCharSequence("label", remoteInputs[i].getLabel());
            bundle.putCharSequenceArray("choices", remoteInputs[i].getChoices());
            bundle.putBoolean("allowFreeFormInput", remoteInputs[i].getAllowFreeFormInput());
            bundle.putBundle("extras", remoteInputs[i].getExtras());
            bundles[i] = bundle;
        }
        return bundles;
    }
}
