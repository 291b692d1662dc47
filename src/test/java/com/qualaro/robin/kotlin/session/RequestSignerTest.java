package com.qualaro.robin.kotlin.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class RequestSignerTest {

    private final RequestSigner signer = new RequestSigner();

    @Test
    public void theSignatureIsTheHexHmacSha256OfThePath() {
        // RFC 4231, test case 2
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                signer.generateSignature("what do ya want for nothing?", "Jefe"));
    }

    @Test
    public void anotherPathOrSecretSignsDifferently() {
        String signature = signer.generateSignature("/api/v1/products?appid=1", "GET");
        assertEquals(64, signature.length());
        assertEquals(signature, signer.generateSignature("/api/v1/products?appid=1", "GET"));
        assertNotEquals(signature, signer.generateSignature("/api/v1/products?appid=2", "GET"));
        assertNotEquals(signature, signer.generateSignature("/api/v1/products?appid=1", "POST"));
    }
}
