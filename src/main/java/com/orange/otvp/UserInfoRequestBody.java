/*
 * Writes the fixed XML body that RequestThread posts as text/xml for MY_ACCESS_RIGTHS. It is
 * handed to WebFetcher.postStream as the ContentProducer that fills the request entity.
 */
package com.orange.otvp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.http.entity.ContentProducer;

final class UserInfoRequestBody implements ContentProducer {
	final RequestThread owner;
	
	UserInfoRequestBody(RequestThread request) {
		owner = request;
	}
	
	@Override
	public void writeTo(OutputStream os) throws IOException {
		Writer writer = new OutputStreamWriter(os, "UTF-8");
		writer.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		writer.write("<ampcorpresponse module=\"settings\">");
		writer.write("<appname>OTVP</appname>");
		writer.write("<appversion>5.0</appversion>");
		writer.write("<action name=\"userinfo\"/>");
		writer.write("</ampcorpresponse>");
		// The writer is flushed but not closed, so its buffered bytes reach the caller's stream
		// while the caller keeps ownership of that stream.
		writer.flush();
	}
}
