package com.lanviza.network.client;

/**
 * Makes the client for an endpoint; replaceable, so another transport can be used.
 */
public class ClientFactory {

    /**
     * Each call makes a new client, so no state is shared between endpoints.
     */
    public EndpointClient create(String endpoint) {
        return new EndpointClient(endpoint);
    }
}
