/*
 * Chooses the adapter's data source: a cursor for NORMAL and PACK, a product list for PASS.
 */
package com.orange.otvp;

public enum SubscriptionType
{
    NORMAL,

    PACK,

    PASS
}
