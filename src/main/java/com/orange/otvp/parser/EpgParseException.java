/*
 * SAXException subtype that EpgCallback methods may throw to stop parsing.
 */
package com.orange.otvp.parser;

import org.xml.sax.SAXException;

public final class EpgParseException extends SAXException {

}
