/*
 * Base fragment that carries the pelsaTra_2 component and a display title; newInstance builds any
 * subclass reflectively and attaches the component.
 */
package pelsaTra.vReader.fragments;

import android.support.v4.app.Fragment;

import com.zalnolin.mobl.component.pelsaTra_2;

public class BaseFragment extends Fragment
{
  protected pelsaTra_2 component;
  private String mFragmentTitle = "";

  /**
   * Needs the subclass to have an accessible no-argument constructor; if instantiation fails, the
   * exception is printed and f stays null, so the assignment below throws NullPointerException.
   */
  protected static BaseFragment newInstance(Class<? extends BaseFragment> fragmentClass, pelsaTra_2 component) {
      BaseFragment f = null;
      try {
          f = fragmentClass.newInstance();
      } catch (java.lang.InstantiationException e) {
          e.printStackTrace();
      } catch (IllegalAccessException e) {
          e.printStackTrace();
      }

      f.component = component;
      return f;
  }

  public String getFragmentTitle() {
      return mFragmentTitle;
  }

  public void setFragmentTitle(String mFragmentTitle) {
      this.mFragmentTitle = mFragmentTitle;
  }
  /**
   * Empty hook for subclasses.
   */
  public void initTopAndBottomButtons() {

  }

}
