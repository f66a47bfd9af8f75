/*
 * Holds the shared Service handle named "iam"; its Paths holder declares no path constants.
 */
package com.dorviza.cloud.core.utiljava.service.iam;

import com.dorviza.cloud.core.utiljava.service.Service;

public final class IamService {

    private IamService() {}

    public static final Service SERVICE = new Service("iam");

    public static class Paths { private Paths() {} }
}
