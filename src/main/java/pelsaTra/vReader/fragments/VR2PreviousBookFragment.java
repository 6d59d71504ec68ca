package pelsaTra.vReader.fragments;

import android.content.Intent;
import android.net.Uri;

import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.component.pelsaTra_2;

import pelsaTra.vReader.Activities.vReaderActivity;

public class VR2PreviousBookFragment extends BaseFragment {

    private String bookCreator;

    public static VR2PreviousBookFragment newInstance(String _bookCreator, pelsaTra_2 vrComponent) {
        VR2PreviousBookFragment fragment = (VR2PreviousBookFragment) BaseFragment.newInstance(VR2PreviousBookFragment.class, vrComponent);
        fragment.bookCreator = new String(_bookCreator);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        popPreviousBook((vReaderActivity)getActivity());
    }

    public void popPreviousBook(vReaderActivity activity) {
        activity.mainNavigationStack().pop();
        Uri httpAppUri = Uri.parse(MOBL.currentURLScheme() + "://" + bookCreator + "/");
        Intent intent = new Intent(Intent.ACTION_VIEW, httpAppUri);
        // resolveActivity returns null when no installed activity handles the URI, and in that
        // case startActivity would throw.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            activity.onBackPressed();
        }
    }
}
