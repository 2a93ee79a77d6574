/*
 * Callback that receives the Package belonging to a clicked item.
 */
package Interfaces;

public interface OnItemClickListener {
    public void onItemClick(Models.Package aPackage);
}
