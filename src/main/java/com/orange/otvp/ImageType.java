/*
 * Kinds of image the app handles.
 */
package com.orange.otvp;

enum ImageType
{
  CHANNELICON, 
  TVODCHANNELICON, 
  TVODCHANNELBANNER, 
  TVODPROGRAMIMAGE;
}
