/*
 * Callback that receives the SubscriptionInfo belonging to a clicked item.
 */
package Interfaces;

import Models.SubscriptionInfo;

public interface OnSubscriptionItemClickListener
{
    public void onItemClick(SubscriptionInfo subscriptionInfo);
}
