/*
 * Builds Shopify Storefront GraphQL queries and mutations for customer sign-in, sign-up, password
 * recovery, address deletion and profile loading, as static builders on the companion object. Each
 * public method wraps a private add helper in Storefront.mutation or Storefront.query, and that
 * helper chains select helpers that name the fields the server returns. The two sign-in paths run
 * in order: a token mutation is sent first, and its response is then passed to
 * customerQueryFromToken or customerQueryFromMultipass to build the profile query. Only
 * deleteAddressMutation reads shared state, which is the current user's access token from
 * UserSession.
 */
package com.qualaro.robin.kotlin.data.network

import com.shopify.buy3.GraphResponse
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID
import app.core.model.FeatureFlags
import app.core.model.UserSession

class CustomerStorefront {
    companion object {
        /**
         * Trades a multipass token for a customer access token; the response carries
         * customerAccessTokenCreateWithMultipass, the field customerQueryFromMultipass reads.
         */
        fun multipassLoginMutation(multiPassToken: String): Storefront.MutationQuery {
            return Storefront.mutation { mutationQuery -> addMultipassMutation(multiPassToken, mutationQuery) }
        }

        /**
         * Email and password sign-in; the response holds customerAccessTokenCreate, the field
         * customerQueryFromToken reads, along with any user errors.
         */
        fun createAccessTokenMutation(email: String, password: String): Storefront.MutationQuery {
            val input = Storefront.CustomerAccessTokenCreateInput(email, password)
            return Storefront.mutation { mutationQuery -> addCreateTokenMutation(input, mutationQuery) }
        }

        /**
         * Expects a response from createAccessTokenMutation with data present, because null data
         * throws at the !! here; a null customerAccessToken inside that data is passed on and
         * handled in addCustomerQuery.
         */
        fun customerQueryFromToken(result: GraphResponse<Storefront.Mutation>): Storefront.QueryRootQuery {
            val token = result.data!!.customerAccessTokenCreate.customerAccessToken
            return Storefront.query { query -> addCustomerQuery(token, query) }
        }

        fun deleteAddressMutation(addressID: String, onErrorReturn: (Throwable) -> Unit): Storefront.MutationQuery {
            // The token comes from the current session; when it is null or empty, onErrorReturn
            // receives a Throwable carrying a sign-in message.
            val accessToken =  UserSession.getCurrentUser().accessToken
            if (accessToken ==null || accessToken.isEmpty()) {
                onErrorReturn.invoke(Throwable("Unauthenticated user. Please login and try again"))
            }
            return Storefront.mutation { mutationQuery ->
                addDeleteAddressMutation(
                    addressID,
                    accessToken,
                    mutationQuery
                )
            }
        }

        /**
         * Counterpart of customerQueryFromToken for multipass responses, with the same rule that
         * data must not be null.
         */
        fun customerQueryFromMultipass(result: GraphResponse<Storefront.Mutation>): Storefront.QueryRootQuery {
            val token = result.data!!.customerAccessTokenCreateWithMultipass.customerAccessToken
            return Storefront.query { query -> addCustomerQueryWithMultipass(token, query) }
        }

        fun recoverPasswordMutation(email: String): Storefront.MutationQuery {
            return Storefront.mutation { mutationQuery -> addRecoverMutation(email, mutationQuery) }
        }

        /**
         * An empty phone leaves the phone field unset instead of sending an empty string, and both
         * branches opt the customer into marketing.
         */
        fun createCustomerMutation(firstName: String, lastName: String, email: String, password: String, phone: String): Storefront.MutationQuery {
            val input: Storefront.CustomerCreateInput
            input = if (phone.isEmpty()) {
                Storefront.CustomerCreateInput(email, password).setFirstName(firstName).setLastName(lastName).setAcceptsMarketing(true)
            } else {
                Storefront.CustomerCreateInput(email, password).setFirstName(firstName).setLastName(lastName).setPhone(phone).setAcceptsMarketing(true)
            }
            return Storefront.mutation { mutationQuery -> addCreateCustomerMutation(input, mutationQuery) }
        }

        private fun addMultipassMutation(multiPassToken: String, q: Storefront.MutationQuery) {
            q.customerAccessTokenCreateWithMultipass(multiPassToken) { a -> selectMultipassPayload(a) }
        }

        /**
         * Selects the token with its expiry, plus the field and message of each user error, so
         * callers can read why a login failed.
         */
        private fun selectMultipassPayload(a: Storefront.CustomerAccessTokenCreateWithMultipassPayloadQuery) {
            a.customerAccessToken { b -> selectAccessToken(b) }.customerUserErrors { e -> selectUserErrors(e) }
        }

        private fun selectAccessToken(b: Storefront.CustomerAccessTokenQuery) {
            b.accessToken().expiresAt()
        }

        private fun selectUserErrors(e: Storefront.CustomerUserErrorQuery) {
            e.field().message()
        }

        private fun addCreateTokenMutation(input: Storefront.CustomerAccessTokenCreateInput, q: Storefront.MutationQuery) {
            q.customerAccessTokenCreate(input) { a -> selectCreateTokenPayload(a) }
        }

        /**
         * Same selection as the multipass payload: token plus expiry, and field plus message for
         * each user error.
         */
        private fun selectCreateTokenPayload(a: Storefront.CustomerAccessTokenCreatePayloadQuery) {
            a.customerAccessToken { b -> selectTokenFields(b) }.customerUserErrors { e -> selectTokenUserErrors(e) }
        }

        private fun selectTokenFields(b: Storefront.CustomerAccessTokenQuery) {
            b.accessToken().expiresAt()
        }

        private fun selectTokenUserErrors(e: Storefront.CustomerUserErrorQuery) {
            e.field().message()
        }

        /**
         * A null token throws at token!!, is caught and printed, and leaves the query with no
         * customer field selected; a token whose accessToken is null is skipped the same way.
         */
        private fun addCustomerQuery(token: Storefront.CustomerAccessToken?, q: Storefront.QueryRootQuery) {
            try {
                if (token!!.accessToken != null) {
                    q.customer(token.accessToken) { c -> selectCustomerFields(c) }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Tags are selected only when FeatureFlags.customerTagsEnabled is set; the if expression
         * yields the CustomerQuery, so defaultAddress and addresses chain onto whichever branch
         * ran.
         */
        private fun selectCustomerFields(c: Storefront.CustomerQuery) {
            if (FeatureFlags.customerTagsEnabled) {
                c.firstName().lastName().email().phone().id().tags()
            } else {
                c.firstName().lastName().email().phone().id()
            }.defaultAddress { a -> selectDefaultAddress(a) }
                .addresses({ a -> limitAddresses(a) }) { a -> selectAddressConnection(a) }
        }

        /**
         * Addresses come back as a connection, so fields are selected on each edge's node.
         */
        private fun selectAddressConnection(a: Storefront.MailingAddressConnectionQuery) {
            a.edges { e -> selectAddressEdge(e) }
        }

        private fun selectAddressEdge(e: Storefront.MailingAddressEdgeQuery) {
            e.node { n -> selectAddressFields(n) }
        }

        private fun selectAddressFields(a: Storefront.MailingAddressQuery) {
            a.firstName().lastName().address1()
                .address2().city().province().country().countryCodeV2().zip().phone().name()
        }

        private fun selectDefaultAddress(a: Storefront.MailingAddressQuery) {
            a.firstName().lastName().address1()
                .address2().city().province().country().countryCodeV2().zip().phone().name()
        }

        /**
         * The address string is wrapped as a GraphQL ID; customerAccessToken may be null, exactly
         * as deleteAddressMutation passed it.
         */
        private fun addDeleteAddressMutation(addressID: String, customerAccessToken: String?, q: Storefront.MutationQuery) {
            q.customerAddressDelete(ID(addressID), customerAccessToken) { a -> selectDeleteAddressPayload(a) }
        }

        /**
         * Caps the addresses connection at its first 10 entries, so a customer with 12 saved
         * addresses gets only 10 back from this query.
         */
        private fun limitAddresses(a: Storefront.CustomerQuery.AddressesArguments) {
            a.first(10)
        }

        /**
         * Selects the deleted address ID and any user errors; an exception while building this
         * selection is printed, and the remaining fields are left out.
         */
        private fun selectDeleteAddressPayload(a: Storefront.CustomerAddressDeletePayloadQuery) {
            try {
                a.deletedCustomerAddressId().customerUserErrors { e -> selectDeleteAddressErrors(e) }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        private fun selectDeleteAddressErrors(e: Storefront.CustomerUserErrorQuery) {
            e.field().message()
        }

        /**
         * Same guard as addCustomerQuery: a null token or null accessToken leaves the query
         * without a customer field.
         */
        private fun addCustomerQueryWithMultipass(token: Storefront.CustomerAccessToken?, q: Storefront.QueryRootQuery) {
            try {
                if (token!!.accessToken != null) {
                    q.customer(token.accessToken) { c -> selectCustomerWithDefaults(c) }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Requests the same fields as selectCustomerFields, including the tags flag and the
         * 10-address cap, through its own copies of the address helpers.
         */
        private fun selectCustomerWithDefaults(c: Storefront.CustomerQuery) {

            if (FeatureFlags.customerTagsEnabled) {
                c.firstName().lastName().email().phone().id().tags()
            } else {
                c.firstName().lastName().email().phone().id()
            }.defaultAddress { a ->
                selectDefaultAddressMultipass(a)
            }.addresses({ a ->
                limitAddressesMultipass(a)
            }
            ) { a ->
                selectAddressConnectionMultipass(a)
            }
        }

        private fun selectDefaultAddressMultipass(a: Storefront.MailingAddressQuery) {
            a.firstName().lastName().address1()
                .address2().city().province().country().countryCodeV2().zip().phone().name()
        }

        private fun limitAddressesMultipass(a: Storefront.CustomerQuery.AddressesArguments) {
            a.first(10)
        }

        private fun selectAddressConnectionMultipass(a: Storefront.MailingAddressConnectionQuery) {
            a.edges { e -> selectAddressEdgeMultipass(e) }
        }

        private fun selectAddressEdgeMultipass(e: Storefront.MailingAddressEdgeQuery) {
            e.node { n -> selectAddressFieldsMultipass(n) }
        }

        private fun selectAddressFieldsMultipass(a: Storefront.MailingAddressQuery) {
            a.firstName().lastName().address1()
                .address2().city().province().country().countryCodeV2().zip().phone().name()
        }

        private fun addRecoverMutation(email: String, q: Storefront.MutationQuery) {
            q.customerRecover(email) { a -> selectRecoverPayload(a) }
        }

        /**
         * Only user errors are requested for password recovery; no other payload field is
         * selected.
         */
        private fun selectRecoverPayload(a: Storefront.CustomerRecoverPayloadQuery) {
            a.customerUserErrors { e -> selectRecoverErrors(e) }
        }

        private fun selectRecoverErrors(e: Storefront.CustomerUserErrorQuery) {
            e.field().message()
        }

        private fun addCreateCustomerMutation(create: Storefront.CustomerCreateInput, q: Storefront.MutationQuery) {
            q.customerCreate(create) { a -> selectCreatePayload(a) }
        }

        /**
         * Selects the new customer's ID, email, names and phone with user errors; no access token
         * is requested, so signing in needs a separate createAccessTokenMutation.
         */
        private fun selectCreatePayload(a: Storefront.CustomerCreatePayloadQuery) {
            a.customer { c -> selectCreatedCustomer(c) }.customerUserErrors { e -> selectCreateErrors(e) }
        }

        private fun selectCreatedCustomer(c: Storefront.CustomerQuery) {
            c.id().email().firstName().lastName().phone()
        }

        private fun selectCreateErrors(e: Storefront.CustomerUserErrorQuery) {
            e.field().message()
        }
    }
}
