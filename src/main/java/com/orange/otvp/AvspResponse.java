/*
 * Parses an AVSP XML reply whose root is avspResponse. parse2 reads the document, then parseError
 * reads the error block. Only if that block is valid does parse2 read the payment title and the
 * products. Results stay in fields that are read through the getters after parse2 returns. The
 * button fields are filled only under the newer OPL model. products stays null unless a payment
 * element exists.
 */
package com.orange.otvp;

import android.util.Log;

import com.orange.otvp.log.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// class used to parse the response sent by AVSP
public class AvspResponse  extends XmlParserBase
{
  /**
   * Stays 0 when the response has no error element or its code cannot be parsed.
   */
  int resultCode; // result returned by AVSP
   String title;
  String description;
   /**
    * Null until a payment element is found, then a list of PassSubscriptionProduct that may be
    * empty.
    */
   ArrayList products;
   String paymentTitle;

  /**
   * These four are set only by button elements typed "stream" or "external"; otherwise they keep
   * their earlier values.
   */
  public String streamTitle = null;
  public String streamUrl = null;
  public String externalTitle = null;
  public String externalUrl = null;

  private static final String TAG = AvspResponse.class.getSimpleName();

  public final int getResultCode() 
  { return resultCode;}

  public final String getTitle()
  { return title;}

  public final String getDescription()
  { return description;}

  public final ArrayList getProducts()
  { return products;}

  
  public AvspResponse()
  {
    resultCode= 0;
  }
  
  // parses an AVSP response from a stream
  public final boolean parse2(InputStream inputStream)
  {
    // Stays false for an unreadable document, a wrong root tag or a failed parseError.
    boolean success= false;
    Document doc;
        
    // when logging is enabled, the stream goes through the logger first
    if (AppPreferences.getInstance().isLoggingEnabled())
      inputStream = logStream(inputStream);
            
    doc = parseDocument(inputStream);
    if (doc != null)
    {
      // now do the parsing
      try
      {
        Element root = doc.getDocumentElement();

        // The tag must match exactly; compareTo is case-sensitive, so "AvspResponse" is rejected.
        if ((root != null) && (root.getTagName().compareTo("avspResponse") == 0) )
        {
      
          NodeList nodeList;
          Node nodeItem;
            
          root.normalize();
          
          //
          // parse the upper layer info
          //
          success = parseError(root);
          // Payment data is read only after the error block passed, so a response without a valid
          // code, title and description never yields products.
          if (success)
          {

            // parse the payment information
            Element elem2 = findFirstElement(root, "payment");
            if (elem2 != null)
            {
              products = new ArrayList();
              paymentTitle = getElementText(elem2, "title");
              // get the products
              Element elem3 = findFirstElement(root, "productList");
              // The product list is searched for from the root, not from inside the payment
              // element.
              if (elem3 != null)
              {
                if (elem3.hasChildNodes())
                {
                  nodeList = elem3.getChildNodes();
                  for(int i=0; i<nodeList.getLength(); i++)
                  { 
                    nodeItem = nodeList.item(i);
                    // Skips the whitespace text nodes between product elements, so only element
                    // children become products.
                    if (nodeItem.getNodeType() == Node.ELEMENT_NODE)
                    {
                      Element elem4 = (Element)nodeItem;  // always an Element in this case. 
                      PassSubscriptionProduct product = new PassSubscriptionProduct(
                              elem4.getAttribute("id"),
                              getElementText(elem4, "href"),
                              getElementText(elem4, "name"),
                              getElementText(elem4, "description"),
                              getElementText(elem4, "price")
                              );
                      products.add(product);
                    }
                  }
                }
              }
            }
          }
        }
      } catch (DOMException e)
      {
        // The exception is only logged. If it is thrown while reading products, success is already
        // true and parse2 returns true with a partial product list.
        if (AppPreferences.getInstance().isLoggingEnabled())
        {
          String msg = e.toString();
          Log.d(TAG,msg);
        }
      }

    }
    return (success);
  }

  // parse the error information in the response
  private boolean parseError(Element root)
  {
    // Returns false when there is no error element, the code is not numeric, or the title or
    // description is empty.
    boolean success = true;
 
    // parse the error value
    Element elem = findFirstElement(root, "error");
    if (elem != null)
    {
      
      if(AppPreferences.getInstance().usesNewOplModel() == true)
      {
        NodeList oButtonNodeList = elem.getElementsByTagName("button");
  
        if (oButtonNodeList != null && oButtonNodeList.getLength()>0)
        {
        final int buttonNodeLength = oButtonNodeList.getLength();
          for(int i =  0; i < buttonNodeLength ; i++)
          {
                if (oButtonNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) 
                {
                Node urlNode = oButtonNodeList.item(i).getAttributes().getNamedItem("url");
                Node typeNode = oButtonNodeList.item(i).getAttributes().getNamedItem("type");
                // The button title is the value of the first child node, normally its text; it is
                // null for an empty button.
                Node titleNode = oButtonNodeList.item(i).getChildNodes().item(0);
                String  theUrl = (urlNode != null) ? urlNode.getNodeValue() : null;
                String theType = (typeNode != null) ? typeNode.getNodeValue() : null;
                String theTitle= (titleNode != null) ? titleNode.getNodeValue() : null;
      
                  // Buttons of any other type are ignored, and a later button of the same type
                  // overwrites an earlier one.
                  if ("stream".equals(theType))
                  {
                    streamTitle = theTitle;
                    streamUrl = theUrl;
                  }
                  if ("external".equals(theType))
                  {
                      externalTitle = theTitle;
                      externalUrl = theUrl;
                  }
      
                }
          }
        }
      }
      
      String field = getElementText(elem, "code");
      LogUtil.logDebug(TAG, "AVSP response code=" +field);
      try
      {
        // A missing code gives a null field, which parseInt also rejects with
        // NumberFormatException, so the method returns false before title and description are
        // read.
        resultCode = Integer.parseInt(field);
      }
      catch(NumberFormatException e)
      {
        return (false);
      }

      title =  getElementText(elem, "title");
      description=  getElementText(elem, "description");
      // Both texts must be non-empty: code "0" with an empty description sets resultCode to 0 but
      // still returns false.
      success = (title != null && title.length() > 0);
      success &= (description != null && description.length() > 0);
    }
    else
      success = false;
 
    return success;
  }




}
