/*
 * An otherwise empty tablet fragment whose only behavior is clearing the right frame's title.
 * initTopAndBottomButtons runs the base setup first, then blanks the title when the host is either
 * of the two tablet activity types. Any other host activity is left unchanged.
 */
package pelsaTra.vReader.fragments;

import com.zalnolin.mobl.component.pelsaTra_2;

import pelsaTra.vReader.Activities.vReaderTabletActivity;
import pelsaTra.vReader.Activities.vReaderTabletSeparateSectionsActivity;

public class VR2TabletBlankFragment extends BaseFragment {

    public static VR2TabletBlankFragment newInstance(pelsaTra_2 vrComponent) {
        VR2TabletBlankFragment fragment = (VR2TabletBlankFragment) BaseFragment.newInstance(VR2TabletBlankFragment.class, vrComponent);
        return fragment;
    }

    @Override
    public void initTopAndBottomButtons() {
        super.initTopAndBottomButtons();
        if (getActivity() instanceof vReaderTabletActivity) {
            ((vReaderTabletActivity)getActivity()).setRightFrameTitle("");
        } else if (getActivity() instanceof vReaderTabletSeparateSectionsActivity) {
            ((vReaderTabletSeparateSectionsActivity)getActivity()).setRightFrameTitle("");
        }
    }
}
