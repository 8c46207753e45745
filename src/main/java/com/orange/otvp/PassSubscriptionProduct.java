package com.orange.otvp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * This class represents a pass subscription product description. 
 * It can be serialized to be passed between activities.
 */
public class PassSubscriptionProduct implements Parcelable
{
	/**
	 * Order is fixed as id, name, price, period, description. The getters read indices 0 to 4, and
	 * the parcel keeps that order.
	 */
	ArrayList<String> values = new ArrayList<String>();
	
	/**
	 * This object can be written to a Parcel, using writeToParcel(). 
	 * The receiving activity can then use CREATOR to create the object. 
	 */
	public static final Parcelable.Creator CREATOR = new PassSubscriptionProductCreator(); 

	PassSubscriptionProduct(String productId, String name, String price, String period, String description)
	{
		values.add(productId);
		values.add(name);
		values.add(price);
		values.add(period);
		values.add(description);
	}
	
	/**
	 * Reads back the list written by writeToParcel. A list shorter than five entries makes the
	 * later getters throw IndexOutOfBoundsException.
	 */
	PassSubscriptionProduct(final Parcel in) 
	{
	    in.readStringList(values);
	}
	
	/**
	 * Returns the pass product id
	 * @return product id
	 */
	public final String getProductId()
	{
		return values.get(0);
	}
	
	/**
	 * Returnd the pass name
	 * @return name
	 */
	public final String getName()
	{
		return values.get(1);
	}
	
	/**
	 * Returns the price
	 * @return price
	 */
	public final String getPrice()
	{
		return values.get(2);
	}
	
	/**
	 * Returns the available period
	 * @return period
	 */
	public final String getPeriod()
	{
		return values.get(3);
	}
	
	/**
	 * Returns the description
	 * @return description
	 */
	public final String getDescription()
	{
		return values.get(4);
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// The whole state is this one string list, so the parcel holds nothing else.
		dest.writeStringList(values);
	}
	
}
