package com.orange.otvp;

abstract interface SelectionListener2
{
  /**
   * Selection by index; selectScreen also passes a text value.
   */
  public abstract void selectPosition(int index);
  
  public abstract void selectScreen(int index, String text);
}
