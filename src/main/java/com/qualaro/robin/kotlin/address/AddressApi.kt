/*
 * Each save builds a Storefront mutation with the customer's access token, which is empty when no
 * one is signed in. The mutation asks for the address fields and the user errors. saveAddress
 * receives it along with a lambda that picks that mutation's address and errors out of the answer.
 * It runs the mutation on the shared graph client and maps the address through
 * AddressMapperCompanion with the current user's e-mail. toInput does the reverse mapping and is
 * internal, so checkout code can send an order's address too, while deletion is passed straight to
 * ShopifyAccountService.
 */
package com.qualaro.robin.kotlin.address

import app.core.model.Address
import app.core.model.UserSession
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.network.ShopifyAccountService
import com.qualaro.robin.network.ApiCallback
import com.shopify.buy3.GraphCallResult
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID

/**
 * The signed-in customer's addresses on Shopify: create, update, delete, and the mapping of
 * Shopify addresses to the app's Address. The callbacks run on the network thread; errors are
 * Shopify's message or "generic".
 */
class AddressApi {

    companion object {
        /** Java reaches the address calls both as AddressApi.Companion and AddressApi.INSTANCE. */
        @JvmField
        val INSTANCE = this

        fun createAddress(address: Address, callback: ApiCallback<Address>) {
            val token = UserSession.getCurrentUser()?.accessToken ?: ""
            saveAddress(Storefront.mutation { m ->
                m.customerAddressCreate(token, toInput(address)) { p ->
                    p.customerAddress { selectAddress(it) }.customerUserErrors { it.field().message() }
                }
            }, callback) { it.customerAddressCreate.customerAddress to it.customerAddressCreate.customerUserErrors }
        }

        /**
         * address.addressID must be the Shopify id the mapper wrote, since it is sent back as the
         * ID of the address to change.
         */
        fun updateAddress(address: Address, callback: ApiCallback<Address>) {
            val token = UserSession.getCurrentUser()?.accessToken ?: ""
            saveAddress(Storefront.mutation { m ->
                m.customerAddressUpdate(token, ID(address.addressID), toInput(address)) { p ->
                    p.customerAddress { selectAddress(it) }.customerUserErrors { it.field().message() }
                }
            }, callback) { it.customerAddressUpdate.customerAddress to it.customerAddressUpdate.customerUserErrors }
        }

        /** Answers with the deleted address's id. */
        fun deleteAddress(addressId: String, callback: ApiCallback<String>) =
            ShopifyAccountService.deleteAddress(addressId, { callback.onSuccess(it) }, { callback.onError(it.message ?: "generic") })

        /**
         * The app's state and zipcode go to Shopify's province and zip. countryCode and email are
         * not sent.
         */
        internal fun toInput(address: Address): Storefront.MailingAddressInput = Storefront.MailingAddressInput()
            .setFirstName(address.firstName)
            .setLastName(address.lastName)
            .setCompany(address.company)
            .setAddress1(address.address1)
            .setAddress2(address.address2)
            .setCity(address.city)
            .setProvince(address.state)
            .setCountry(address.country)
            .setZip(address.zipcode)
            .setPhone(address.phone)

        /**
         * Selects the fields map reads, including countryCodeV2, so the mapped address gets its
         * country code.
         */
        private fun selectAddress(a: Storefront.MailingAddressQuery) {
            a.firstName().lastName().company().address1().address2().city().province().country().countryCodeV2().zip().phone()
        }

        private fun saveAddress(
            query: Storefront.MutationQuery,
            callback: ApiCallback<Address>,
            payload: (Storefront.Mutation) -> Pair<Storefront.MailingAddress?, List<Storefront.CustomerUserError>?>
        ) {
            // A transport failure and an answer with GraphQL errors both end as "generic", before
            // the payload is read.
            MyApplicationKt.getOrCreateGraphClient().mutateGraph(query).enqueue { result ->
                if (result is GraphCallResult.Success && !result.response.hasErrors) {
                    val (address, errors) = payload(result.response.data!!)
                    val mapped = AddressMapperCompanion.map(address, UserSession.getCurrentUser()?.email ?: "")
                    // User errors take precedence over the address: the first one's message
                    // answers, or "generic" when it has none. A missing address with no errors
                    // also answers "generic".
                    when {
                        !errors.isNullOrEmpty() -> callback.onError(errors[0].message ?: "generic")
                        mapped == null -> callback.onError("generic")
                        else -> callback.onSuccess(mapped)
                    }
                } else {
                    callback.onError("generic")
                }
            }
        }
    }

    /** Shopify MailingAddress to the app's Address, with the customer's e-mail. */
    object AddressMapperCompanion {
        /**
         * A null connection gives an empty list, and edges whose node is null are dropped.
         */
        fun map(connection: Storefront.MailingAddressConnection?, email: String): MutableList<Address> =
            connection?.edges?.mapNotNull { map(it.node, email) }?.toMutableList() ?: ArrayList()

        /**
         * Every missing field becomes an empty string. The e-mail is not part of a Shopify address
         * and comes from the caller.
         */
        fun map(address: Storefront.MailingAddress?, email: String): Address? {
            address ?: return null
            val mapped = Address()
            mapped.addressID = address.id?.toString() ?: ""
            mapped.firstName = address.firstName ?: ""
            mapped.lastName = address.lastName ?: ""
            mapped.company = address.company ?: ""
            mapped.address1 = address.address1 ?: ""
            mapped.address2 = address.address2 ?: ""
            mapped.city = address.city ?: ""
            mapped.state = address.province ?: ""
            mapped.country = address.country ?: ""
            mapped.countryCode = address.countryCodeV2?.toString() ?: ""
            mapped.zipcode = address.zip ?: ""
            mapped.phone = address.phone ?: ""
            mapped.email = email
            return mapped
        }
    }
}
