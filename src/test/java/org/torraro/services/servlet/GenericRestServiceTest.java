/*
 * Calls Shop and Stock clients built by BusinessServiceClient.getService over one
 * GenericRestService locator, which start creates against the web app, and checks the results
 * against ShopBean and StockBean. The interfaces carry the marks under test: @AliasFor sends price
 * to priceOf, a method-level @RemoteBusinessService sends count to the stock bean, @OmitField
 * drops Item's qty from the answer, and @Transaction chooses a read-only transaction, a full one
 * or none. Exceptions are turned by the converter named in the interface's @ExceptionConverter,
 * and otherwise come back as RemoteException.
 */
package org.torraro.services.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.torraro.TestWebApp;
import org.torraro.services.client.AliasFor;
import org.torraro.services.client.BusinessServiceClient;
import org.torraro.services.client.ExceptionConverter;
import org.torraro.services.client.GenericRestService;
import org.torraro.services.client.RemoteBusinessService;
import org.torraro.services.client.ServiceLocator;
import org.torraro.services.client.Transaction;
import org.torraro.services.servlet.ServiceServletTest.Item;
import org.torraro.services.xml.Field;
import org.torraro.services.xml.OmitField;

/** The generic endpoint runs business-service calls on the named Spring beans. */
public class GenericRestServiceTest {

	@RemoteBusinessService(name = "shop")
	@ExceptionConverter("org.torraro.services.servlet.GenericRestServiceTest$ShopConverter")
	public interface Shop {
		@Transaction(readOnly = true)
		String readOnly();

		@Transaction
		String full();

		String none();

		@AliasFor("priceOf")
		int price(String name);

		@OmitField(@Field(name = "qty", definedIn = Item.class))
		Item item(String name);

		@RemoteBusinessService(name = "stock")
		int count(String name);

		String fail(String message);
	}

	@RemoteBusinessService(name = "stock")
	public interface Stock {
		void check() throws Exception;
	}

	public static class ShopBean {
		private static String tx() {
			// Answers "active readOnly" as two booleans; a read-only transaction gives "true
			// true".
			return TransactionSynchronizationManager.isActualTransactionActive() + " " + TransactionSynchronizationManager.isCurrentTransactionReadOnly();
		}

		public String readOnly() {
			return tx();
		}

		public String full() {
			return tx();
		}

		public String none() {
			return tx();
		}

		public int priceOf(final String name) {
			// Ten per character: "pen" has 3 characters and prices at 30.
			return 10 * name.length();
		}

		public Item item(final String name) {
			return new Item(name, 7);
		}

		public String fail(final String message) {
			throw new IllegalStateException(message);
		}
	}

	public static class StockBean {
		public int count(final String name) {
			// Counts every character, so "ink!" gives 4.
			return name.length();
		}

		public void check() throws Exception {
			throw new Exception("checked");
		}
	}

	public static class ShopException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ShopException(final String message) {
			super(message);
		}
	}

	public static class ShopConverter implements org.torraro.services.servlet.ExceptionConverter {
		public RuntimeException convertToRuntime(final Throwable t) {
			// A ShopException passes through unchanged. Anything else, such as the
			// IllegalStateException from fail, becomes a ShopException with "shop: " before its
			// message, so "sold out" turns into "shop: sold out".
			return t instanceof ShopException ? (ShopException) t : new ShopException("shop: " + t.getMessage());
		}
	}

	/** Begins, commits and rolls back nothing: only the transaction state that Spring keeps shows. */
	public static class TxManager extends AbstractPlatformTransactionManager {
		private static final long serialVersionUID = 1L;

		protected Object doGetTransaction() {
			// A new object each time, since no real resource is involved.
			return new Object();
		}

		protected void doBegin(final Object transaction, final TransactionDefinition definition) {
		}

		protected void doCommit(final DefaultTransactionStatus status) {
		}

		protected void doRollback(final DefaultTransactionStatus status) {
		}
	}

	private static TestWebApp app;

	private static GenericRestService rest;

	@BeforeClass
	public static void start() throws Exception {
		app = new TestWebApp("/app", "/webapp/services-web.xml");
		rest = ServiceLocator.getLocator(GenericRestService.class, new URL(app.base + "services/"), ServiceLocator.newHttpClient());
	}

	@AfterClass
	public static void stop() throws Exception {
		app.close();
	}

	@Test
	public void callRunsOnTheNamedBeanUnderAliasWithOmittedFields() {
		final Shop shop = BusinessServiceClient.getService(Shop.class, rest);
		assertEquals(30, shop.price("pen"));
		assertEquals(4, shop.count("ink!"));
		final Item item = shop.item("cup");
		assertEquals("cup", item.name);
		// The bean sets qty to 7, but the omitted field arrives at int's default, 0.
		assertEquals(0, item.qty);
	}

	@Test
	public void transactionMarkPicksReadOnlyFullOrNone() {
		final Shop shop = BusinessServiceClient.getService(Shop.class, rest);
		assertEquals("true true", shop.readOnly());
		assertEquals("true false", shop.full());
		// The method without @Transaction runs outside any transaction.
		assertEquals("false false", shop.none());
	}

	@Test
	public void exceptionIsTurnedByTheInterfaceConverterElseRemoteException() throws Exception {
		try {
			BusinessServiceClient.getService(Shop.class, rest).fail("sold out");
			fail();
		} catch (final ShopException e) {
			assertEquals("shop: sold out", e.getMessage());
		}
		try {
			// Stock names no converter, so its checked Exception comes back as a RemoteException
			// with the same message.
			BusinessServiceClient.getService(Stock.class, rest).check();
			fail();
		} catch (final RemoteException e) {
			assertEquals("checked", e.getMessage());
		}
	}
}
