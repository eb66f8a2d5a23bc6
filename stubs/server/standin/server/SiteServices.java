/* Services of the access server stand-in (see AccessServer). */
package standin.server;

class SiteServices {

    static void register(AccessServer server) {
    }
}
