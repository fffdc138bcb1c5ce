// Stand-in for the Sardine Android WebDAV client: a small replacement written for this project.
// WebDAV over OkHttp with basic auth: PROPFIND, PUT, GET and MKCOL.
package com.thegrizzlylabs.sardineandroid.impl;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends WebDAV requests over one OkHttp client, adding the basic-auth header when credentials are
 * set and turning any unsuccessful answer into a SardineException. Its list keeps only the href of
 * each response, unlike the real Sardine, which also parses the properties of each resource.
 */
public class OkHttpSardine implements Sardine {
    private static final String PROPFIND = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>";
    private final OkHttpClient client = new OkHttpClient();
    private String credentials;

    @Override
    public void setCredentials(String username, String password) {
        credentials = Credentials.basic(username, password);
    }

    @Override
    public List<DavResource> list(String url, int depth) throws IOException {
        RequestBody body = RequestBody.create(PROPFIND, MediaType.get("text/xml; charset=utf-8"));
        try (Response response = execute(new Request.Builder().url(url)
                .header("Depth", String.valueOf(depth)).method("PROPFIND", body))) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            NodeList responses = factory.newDocumentBuilder().parse(response.body().byteStream())
                    .getElementsByTagNameNS("DAV:", "response");
            List<DavResource> resources = new ArrayList<>();
            for (int i = 0; i < responses.getLength(); i++) {
                NodeList href = ((Element) responses.item(i)).getElementsByTagNameNS("DAV:", "href");
                resources.add(new DavResource(href.item(0).getTextContent().trim()));
            }
            return resources;
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Invalid multistatus answer from " + url, e);
        }
    }

    @Override
    public void put(String url, File localFile, String contentType) throws IOException {
        RequestBody body = RequestBody.create(localFile, MediaType.get(contentType));
        execute(new Request.Builder().url(url).put(body)).close();
    }

    /** The caller closes the stream, which frees the connection. */
    @Override
    public InputStream get(String url) throws IOException {
        return execute(new Request.Builder().url(url)).body().byteStream();
    }

    @Override
    public void createDirectory(String url) throws IOException {
        execute(new Request.Builder().url(url).method("MKCOL", null)).close();
    }

    private Response execute(Request.Builder builder) throws IOException {
        if (credentials != null)
            builder.header("Authorization", credentials);
        Response response = client.newCall(builder.build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new SardineException("Unexpected response (" + response.code() + " "
                    + response.message() + ")", response.code());
        }
        return response;
    }
}
