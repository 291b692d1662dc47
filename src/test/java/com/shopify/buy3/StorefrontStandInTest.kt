package com.shopify.buy3

import android.app.Application
import android.os.Looper
import com.shopify.graphql.support.AbstractResponse
import com.shopify.graphql.support.ID
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.storefront.StorefrontServer

/** The buy3 replacement against the Storefront stand-in: customers, addresses, a checkout. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StorefrontStandInTest {

    companion object {
        private lateinit var server: StorefrontServer
        private var port = 0

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StorefrontServer()
            port = server.start(0)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    private val client by lazy {
        GraphClient.build(RuntimeEnvironment.getApplication(), "http://localhost:$port", "robin-demo-storefront-token")
    }

    /** Runs the call and the main looper until the answer arrives; its data, which must have no errors. */
    private fun <T : AbstractResponse> data(call: GraphCall<T>): T {
        var result: GraphCallResult<T>? = null
        call.enqueue { result = it }
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        (result as? GraphCallResult.Failure)?.let { throw AssertionError(it.error) }
        val success = result as GraphCallResult.Success<T>
        assertFalse(success.response.errors.toString(), success.response.hasErrors)
        return success.response.data!!
    }

    private fun token(email: String, password: String) = data(client.mutateGraph(Storefront.mutation { m ->
        m.customerAccessTokenCreate(Storefront.CustomerAccessTokenCreateInput(email, password)) { p ->
            p.customerAccessToken { t -> t.accessToken().expiresAt() }.customerUserErrors { e -> e.field().message() }
        }
    })).customerAccessTokenCreate

    @Test
    fun customerCreateThenTokenThenCustomer() {
        val email = "new.customer@example.com"
        val create = Storefront.mutation { m ->
            m.customerCreate(Storefront.CustomerCreateInput(email, "secret-1").setFirstName("Bo").setLastName("Ek").setAcceptsMarketing(true)) { p ->
                p.customer { c -> c.id().email().firstName() }.customerUserErrors { e -> e.field().message() }
            }
        }
        assertEquals(email, data(client.mutateGraph(create)).customerCreate.customer.email)
        assertEquals("Email has already been taken", data(client.mutateGraph(create)).customerCreate.customerUserErrors[0].message)

        assertNull(token(email, "wrong-password").customerAccessToken)
        val accessToken = token(email, "secret-1").customerAccessToken.accessToken

        val customer = data(client.queryGraph(Storefront.query { q ->
            q.customer(accessToken) { c ->
                c.firstName().lastName().email().id().defaultAddress { a -> a.address1() }
                    .addresses({ a -> a.first(10) }) { a -> a.edges { e -> e.node { n -> n.address1() } } }
            }
        })).customer
        assertEquals("Bo", customer.firstName)
        assertTrue(customer.id.toString().startsWith("gid://shopify/Customer/"))
        assertNull(customer.defaultAddress)
        assertTrue(customer.addresses.edges.isEmpty())
    }

    @Test
    fun addressDelete() {
        val accessToken = token("ann.lee@example.com", "robin-pass-1").customerAccessToken.accessToken
        val address = Storefront.MailingAddressInput().setFirstName("Ann").setCompany("Pier Works").setAddress1("1 Pier Road").setCity("Boston").setCountry("US").setZip("02110")
        val created = data(client.mutateGraph(Storefront.mutation { m ->
            m.customerAddressCreate(accessToken, address) { p -> p.customerAddress { a -> a.company().countryCodeV2() }.customerUserErrors { e -> e.message() } }
        })).customerAddressCreate.customerAddress
        assertEquals("US", created.countryCodeV2)
        assertEquals("Pier Works", created.company)

        val delete = Storefront.mutation { m ->
            m.customerAddressDelete(created.id, accessToken) { p -> p.deletedCustomerAddressId().customerUserErrors { e -> e.field().message() } }
        }
        assertEquals("mutation { customerAddressDelete(id: \"${created.id}\", customerAccessToken: \"$accessToken\") " +
                "{ deletedCustomerAddressId customerUserErrors { field message } } }", delete.toString())
        assertEquals(created.id.toString(), data(client.mutateGraph(delete)).customerAddressDelete.deletedCustomerAddressId)
        assertEquals("Address does not exist", data(client.mutateGraph(delete)).customerAddressDelete.customerUserErrors[0].message)

        val left = data(client.queryGraph(Storefront.query { q ->
            q.customer(accessToken) { c -> c.addresses({ a -> a.first(10) }) { a -> a.edges { e -> e.node { } } } }
        })).customer.addresses.edges.map { it.node.id }
        assertEquals(2, left.size)
        assertFalse(left.contains(created.id))
    }

    @Test
    fun customerUpdateKeepsNamesLeftOut() {
        val accessToken = token("ann.lee@example.com", "robin-pass-1").customerAccessToken.accessToken
        val customer = data(client.mutateGraph(Storefront.mutation { m ->
            m.customerUpdate(accessToken, Storefront.CustomerUpdateInput().setFirstName("Anna")) { p ->
                p.customer { c -> c.firstName().lastName() }.customerUserErrors { e -> e.message() }
            }
        })).customerUpdate.customer
        assertEquals("Anna" to "Lee", customer.firstName to customer.lastName)
    }

    @Test
    fun checkoutWithLineItemAndShippingRate() {
        val input = Storefront.CheckoutCreateInput().setEmail("ann.lee@example.com")
            // the variant id as the app's cart sends it: the REST catalogue's number
            .setLineItems(listOf(Storefront.CheckoutLineItemInput(2, ID("2001"))))
            .setCustomAttributes(listOf(Storefront.AttributeInput("gift_wrap", "yes")))
        val checkout = data(client.mutateGraph(Storefront.mutation { m ->
            m.checkoutCreate(input) { p -> p.checkout { c -> c.webUrl() }.checkoutUserErrors { e -> e.field().message() } }
        })).checkoutCreate.checkout
        assertTrue(checkout.webUrl.startsWith("http://localhost:$port/checkouts/"))

        val address = Storefront.MailingAddressInput().setFirstName("Ann").setLastName("Lee").setAddress1("12 Market Street")
            .setCity("San Francisco").setProvince("California").setCountry("United States").setZip("94105")
        data(client.mutateGraph(Storefront.mutation { m ->
            m.checkoutShippingAddressUpdateV2(address, checkout.id) { p -> p.checkout { }.checkoutUserErrors { e -> e.message() } }
        }))
        val rates = (data(client.queryGraph(Storefront.query { q ->
            q.node(checkout.id) { n ->
                n.onCheckout { c -> c.availableShippingRates { r -> r.ready().shippingRates { s -> s.handle().title().priceV2 { p -> p.amount() } } } }
            }
        })).node as Storefront.Checkout).availableShippingRates
        assertEquals(listOf("standard", "express"), rates.shippingRates.map { it.handle })

        val updated = data(client.mutateGraph(Storefront.mutation { m ->
            m.checkoutShippingLineUpdate(checkout.id, "standard") { p ->
                p.checkout { c ->
                    c.taxesIncluded().shippingLine { s -> s.handle() }.subtotalPriceV2 { x -> x.amount() }.totalTaxV2 { x -> x.amount() }
                        .totalPriceV2 { x -> x.amount().currencyCode() }
                        .lineItems({ a -> a.first(5) }) { l -> l.edges { e -> e.node { n -> n.title().quantity() } } }
                }.checkoutUserErrors { e -> e.message() }
            }
        })).checkoutShippingLineUpdate.checkout
        assertEquals("Classic Tee", updated.lineItems.edges[0].node.title)
        assertEquals("38.00", updated.subtotalPriceV2.amount)
        assertEquals(false, updated.taxesIncluded)
        assertEquals("3.80", updated.totalTaxV2.amount)
        assertEquals("46.80", updated.totalPriceV2.amount)
        assertEquals("USD", updated.totalPriceV2.currencyCode)
    }
}
