// Stand-in for the Galvolia SDK's messaging screen fragment (its server can't be had here): only its listener.
package com.galvolia.messaging;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import com.galvolia.api.Galvolia;

public class GalvoliaMessagingFragment extends Fragment {
    public interface FragmentListener {
        void Galvolia_onUpdateUserPicture(Galvolia.UserProfile profile, Bitmap picture, String path);

        void Galvolia_onUpdateUserOnlineStatus(Galvolia.UserProfile profile, String status);

        void Galvolia_onShowInContextUserInterface();

        void Galvolia_onHideInContextUserInterface();

        void Galvolia_onContextUserInterfaceCount(int count);

        void Galvolia_onError(int type, String title, String message);
    }
}
