package com.mivador.acsysmobile.service;

import com.mivador.acsysmobile.data.MyLocation;

/**
 * Holds the position the location listeners last reported.
 */
public class RequestGPSServ {

    public static MyLocation MY_LOCATION = null;
}
