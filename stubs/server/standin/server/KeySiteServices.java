/* Services of the access server stand-in (see AccessServer). */
package standin.server;

class KeySiteServices {

    static void register(AccessServer server) {
    }
}
