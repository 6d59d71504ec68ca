/*
 * Callback told which section index a section picker selected.
 */
package pelsaTra.vReader;

public interface VR2SectionSelectViewControllerDelegate
{
  void sectionSelectViewControllerDidSelectSection(int paramInt, VR2SectionSelectViewController paramSectionSelectViewController);
}
