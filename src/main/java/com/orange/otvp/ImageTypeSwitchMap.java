/*
 * Maps each ImageType ordinal to a 1-based case number, e.g. TVODCHANNELBANNER to 3, for switching
 * on image types.
 */
package com.orange.otvp;

final class ImageTypeSwitchMap
{
  static final int[] $SwitchMap$com$orange$otvp$ImageType = new int[ImageType.values().length];
  
  static
  {
    // NoSuchFieldError is swallowed, so a constant that is absent at run time leaves its slot 0.
    try
    {
      $SwitchMap$com$orange$otvp$ImageType[ImageType.CHANNELICON.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    
    try
    {
      $SwitchMap$com$orange$otvp$ImageType[ImageType.TVODCHANNELICON.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    
    try
    {
      $SwitchMap$com$orange$otvp$ImageType[ImageType.TVODCHANNELBANNER.ordinal()] = 3;
    }
    catch (NoSuchFieldError e) {}
    
    try
    {
      $SwitchMap$com$orange$otvp$ImageType[ImageType.TVODPROGRAMIMAGE.ordinal()] = 4;
    }
    catch (NoSuchFieldError e) {}
  }
}
