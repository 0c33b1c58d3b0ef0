package com.norrara.devcenter.services.core;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Interface defining needed methods for authentication
 */
public interface IAuthProvider
{
    /**
     * To ensure the authentication for request
     * @param request    Request was made
     * @return Flag if request can be processed (or need abort)
     * @throws UnsupportedEncodingException 
     * @throws ServiceException 
     */
    Boolean ensure(HttpUriRequest request) throws UnsupportedEncodingException, ServiceException;
    
    /**
     * Make a simple call to API to check token
     * @return Authentication message
     * @throws ServiceException 
     * @throws UnsupportedEncodingException 
     */
    String checkLogin() throws UnsupportedEncodingException, ServiceException;
}
