/*
 * Sends HTTP POST requests through one pooled client that is shared by every call on this bean.
 * Both public methods build the request with buildPost. doPost reads the whole body and closes the
 * response itself. getResponseStreamByPost leaves the connection open until the caller closes the
 * returned stream.
 */
package com.calletix.service.transfer;

import com.calletix.model.HttpClientResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.stereotype.Component;

/**
 * HTTP 请求（Apache HttpClient）
 */
@Component
public class HttpClientService {

    /**
     * The pool allows at most 50 connections to one host and 200 in total, shared by every caller
     * for the bean's lifetime.
     */
    private final CloseableHttpClient httpClient = HttpClients.custom()
            .setMaxConnPerRoute(50).setMaxConnTotal(200).build();

    /**
     * POSTs body with the given headers and query params (either may be null); a null charset
     * means UTF-8. Any status is returned, not thrown.
     */
    public HttpClientResult doPost(String url, Map<String, String> headers, Map<String, String> params,
                                   String body, Charset charset) throws IOException, URISyntaxException {
        Charset useCharset = null == charset ? StandardCharsets.UTF_8 : charset;
        // Closing the response once its body has been read returns the connection to the pool.
        try (CloseableHttpResponse response = httpClient.execute(buildPost(url, headers, params, body, useCharset))) {
            // A response without an entity, such as a 204, gives an empty string rather than null.
            String content = null == response.getEntity() ? "" : EntityUtils.toString(response.getEntity(), useCharset);
            return new HttpClientResult(response.getStatusLine().getStatusCode(), content);
        }
    }

    /**
     * POSTs body and hands back the response stream, error bodies included; the caller closes it.
     */
    public InputStream getResponseStreamByPost(String url, Map<String, String> headers, Map<String, String> params,
                                               String body) throws IOException, URISyntaxException {
        // The response is deliberately not closed here; the connection stays leased until the
        // caller closes the stream.
        CloseableHttpResponse response = httpClient.execute(buildPost(url, headers, params, body, StandardCharsets.UTF_8));
        return response.getEntity().getContent();
    }

    private HttpPost buildPost(String url, Map<String, String> headers, Map<String, String> params,
                               String body, Charset charset) throws URISyntaxException {
        URIBuilder uri = new URIBuilder(url);
        if (null != params) {
            // URIBuilder appends these parameters to any query already present in url and encodes
            // them.
            params.forEach(uri::addParameter);
        }
        HttpPost post = new HttpPost(uri.build());
        if (null != headers) {
            // setHeader replaces any earlier header with the same name, so a repeated key in the
            // map keeps its last value.
            headers.forEach(post::setHeader);
        }
        // With a null body the POST is sent without an entity.
        if (null != body) {
            post.setEntity(new StringEntity(body, charset));
        }
        return post;
    }
}
