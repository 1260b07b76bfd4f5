/*
 * Lists the layouts a parameter row can be shown with.
 */
package lkds.smarttool

enum class OfficialValuesDataFormType {
    nonexistent,
    withCheckBox,
    withSpinner,
    withSpinnerAndInverse,
    withSpinnerAndCheckbox,
    with3CheckBoxes
}
