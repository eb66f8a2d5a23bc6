/* Services of the access server stand-in (see AccessServer). */
package standin.server;

class ImageServices {

    static void register(AccessServer server) {
    }
}
