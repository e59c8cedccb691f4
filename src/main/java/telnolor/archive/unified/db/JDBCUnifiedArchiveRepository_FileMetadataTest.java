/*
 * Integration test that archives 20 chat messages carrying file links through a
 * UnifiedArchiveRepository, then checks file queries (all, a first page, after an id, by buddy, by
 * domain, by media type, by name) and finally removes the archived items. State is shared through
 * static fields: test1_archiveFiles fills allFiles and testStart, and later tests build their
 * expected results from them. Each generated TestItem is turned into a message stanza by
 * packetFromItem and into an expected FileItem by mapToFileItem, so the same data drives both the
 * archiving and the assertions. A class rule skips every test when the inherited uri is not a JDBC
 * URI.
 */
package telnolor.archive.unified.db;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.MethodSorters;
import org.junit.runners.model.Statement;

import telnolor.archive.unified.QueryCriteria;
import telnolor.archive.unified.db.UnifiedArchiveRepository.FileItem;
import telnolor.archive.unified.db.UnifiedArchiveRepository.FileMetadata;
import telnolor.archive.unified.db.UnifiedArchiveRepository.Item;
import telnolor.archive.unified.modules.FileQueryModule.FileQuery;
import telnolor.component.exceptions.ComponentException;
import telnolor.component.exceptions.RepositoryException;
import telnolor.db.AbstractDataSourceAwareTestCase;
import telnolor.db.DBInitException;
import telnolor.db.DataRepository;
import telnolor.db.DataSourceAware;
import telnolor.xml.Element;
import telnolor.xml.XMLUtils;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;
import telnolor.xmpp.mam.Query;
import telnolor.xmpp.rsm.RSM;

/**
 * Name-ascending order is required: test1 fills the shared state that test2 to test7 read, and
 * test8 deletes the archived items, so it must run last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JDBCUnifiedArchiveRepository_FileMetadataTest
		extends AbstractDataSourceAwareTestCase<DataRepository, UnifiedArchiveRepository> {

	private static final SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	static {
		formatter2.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private static final String PROJECT_ID = "unified-archive";
	private static final String VERSION = "3.0.0-SNAPSHOT";
	protected static String emoji = "🚗💩😡";
	private static JID[] buddies = null;
	private static JID owner = null;
	private static Date testStart = null;
	/**
	 * Static because JUnit creates a new instance for each test method; items are kept in
	 * archiving order, which the query tests compare against in order.
	 */
	private static List<TestItem> allFiles = new ArrayList<>();

	@ClassRule
	public static TestRule rule = new TestRule() {

		@Override
		public Statement apply(Statement stmnt, Description d) {
			// When uri is null or does not start with "jdbc:", every test is replaced by a
			// statement that fails an assumption, so JUnit reports the tests as skipped rather
			// than failed.
			if (uri != null && uri.startsWith("jdbc:")) {
				return stmnt;
			} else {
				return new Statement() {
					@Override
					public void evaluate() throws Throwable {
						Assume.assumeTrue("Ignored due to not passed DB URI!", false);
					}
				};

			}
		}
	};

	@Before
	public void setup() throws RepositoryException, InstantiationException, IllegalAccessException, SQLException, ClassNotFoundException {
		// Fetched before each test because repo is an instance field and each test method runs on
		// a fresh instance.
		this.repo = (UnifiedArchiveRepository) getDataSourceAware();
	}

	@Override
	protected Class<? extends DataSourceAware> getDataSourceAwareIfc() {
		return UnifiedArchiveRepository.class;
	}

	private UnifiedArchiveRepository<DataRepository> repo;

	@BeforeClass
	public static void prepareTest() throws DBInitException {
		// The schema must be loaded before any test touches the repository.
		loadSchema(PROJECT_ID, VERSION, Collections.singleton("unified-archive"));

		// A random UUID in the local part gives each run its own owner, so owner-filtered queries
		// match only the rows this run stores.
		owner = JID.jidInstanceNS("ua-fm-" + UUID.randomUUID(), "test", "telnolor-1");

		// Three buddies on the same domain, with resources telnolor-0, telnolor-1 and telnolor-2.
		buddies = IntStream.of(0, 1, 2)
				.mapToObj(x -> JID.jidInstanceNS("ua-fm-" + UUID.randomUUID(), "test1", "telnolor-" + x))
				.toArray(JID[]::new);
	}

	private static final SecureRandom random = new SecureRandom();
	private static final Set<String> forbidden = Set.of("'", "\"");
	private static final String[] filenameExtensions = new String[] { "jpg", "png", "avi", "mov", "mp4", "doc", "docx",
																	  "zip", "7zip", "gz", "hvec" };
	private static final String[] mediaTypes = new String[] { "image/png", "image/jpeg", "video/avi", "video/mpeg",
															  "unknown" };

	/**
	 * Draws lenght characters from printable ASCII 33 to 126 and drops single and double quotes
	 * afterwards, so the result can be shorter than requested; for example, 10 draws containing
	 * one quote give 9 characters.
	 */
	protected String generateString(int lenght) {
		return random.ints(lenght, 33, 127)
				.mapToObj(x -> String.valueOf((char) x))
				.filter(x -> !forbidden.contains(x))
				.collect(Collectors.joining());
	}

	protected String generateFilename(String suffix) {
		return generateString(10) + "." + suffix;
	}

	protected String generateFilename() {
		return generateFilename(filenameExtensions[random.nextInt(filenameExtensions.length)]);
	}

	protected String generateURL(String filename) {
		// The random UUID in the path makes each URL distinct even if two generated filenames
		// repeat.
		return "https://example.com:443/" + UUID.randomUUID().toString() + "/file/" + filename;
	}

	protected String generateURL() {
		return generateURL(generateFilename());
	}

	protected String generateMediaType() {
		return mediaTypes[random.nextInt(mediaTypes.length)];
	}

	/**
	 * About half the items get full metadata (media type, name, description, random size) and half
	 * only a URL; packetFromItem checks the name for null to decide whether to add the file
	 * element. URL and name are XML-escaped because generated strings may contain characters such
	 * as & or <.
	 */
	protected UnifiedArchiveRepository.FileMetadata generateFileMetadata() {
		String filename = generateFilename();
		if (random.nextBoolean()) {
			return new JDBCUnifiedArchiveRepository.FileMetadata(XMLUtils.escape(generateURL(filename)),
																 generateMediaType(), XMLUtils.escape(filename),
																 "Interesting file " + UUID.randomUUID(),
																 Long.valueOf(Math.abs(random.nextLong())));
		} else {
			return new JDBCUnifiedArchiveRepository.FileMetadata(XMLUtils.escape(generateURL(filename)));
		}
	}

	/**
	 * Shared across calls and grows by 0 to 19 after each call, so timestamps spread into the
	 * future in generation order.
	 */
	private static int minimalTimestampOffset = 1;

	protected Date nextTimstamp() {
		// Worked example: the first call uses offset 1, giving now + 100 ms; if 7 is then added,
		// the next call uses offset 8, giving now + 800 ms.
		int offset = minimalTimestampOffset;
		minimalTimestampOffset += random.nextInt(20);
		if (uri.contains(":sqlserver:")) {
			// On SQL Server the current time is first truncated to a multiple of 10 ms, for
			// example 1234567 becomes 1234560, before the offset is added.
			long tmp = (System.currentTimeMillis() / 10L) * 10L;
			return new Date(tmp + offset * 100);
		} else {
			return new Date(System.currentTimeMillis() + offset * 100);
		}
	}

	protected TestItem genereteFileItem() {
		// Each item gets a random buddy and a fresh UUID as its message id.
		return new TestItem(owner.getBareJID(), buddies[random.nextInt(buddies.length)], nextTimstamp(),
							UUID.randomUUID().toString(), generateFileMetadata());
	}

	/**
	 * Builds a chat message from owner to buddy that carries the URL in a jabber:iq:oob url
	 * element and in the body. When a name is present it also adds a reference whose SIMS
	 * media-sharing element wraps a Jingle file element with media type, name, description and
	 * size.
	 */
	protected Element packetFromItem(TestItem item) {
		Element msg = new Element("message", new String[] { "from", "to", "type" },
								  new String[] { item.getOwner().toString(), item.getBuddy().toString(),
												 StanzaType.chat.name() });
		msg.withElement("oob", "jabber:iq:oob",
						oob -> oob.withElement("url", null, item.getMetadata().getURL()));
		msg.withElement("body", null, item.getMetadata().getURL());
		FileMetadata metadata = item.getMetadata();
		if (metadata.getName() != null) {
			Element fileEl = new Element("file");
			fileEl.setXMLNS("urn:xmpp:jingle:apps:file-transfer:5");
			fileEl.addChild(new Element("media-type", item.getMetadata().getMediaType()));
			fileEl.addChild(new Element("name", item.getMetadata().getName()));
			fileEl.addChild(new Element("desc", item.getMetadata().getDescription()));
			fileEl.addChild(new Element("size", String.valueOf(item.getMetadata().getSize())));

			Element referenceEl = new Element("reference");
			referenceEl.setXMLNS("urn:xmpp:reference:0");
			referenceEl.setAttribute("type", "data");
			referenceEl.setAttribute("uri", item.getMetadata().getURL());

			Element mediaSharing = new Element("media-sharing");
			mediaSharing.setXMLNS("urn:xmpp:sims:1");
			referenceEl.addChild(mediaSharing);

			// Nesting is reference, then media-sharing, then file; the file element is filled
			// before it is attached.
			mediaSharing.addChild(fileEl);

			msg.addChild(referenceEl);
		}
		return msg;
	}

	@Test
	public void test1_archiveFiles() throws RepositoryException, ComponentException {
		if (JDBCUnifiedArchiveRepository_FileMetadataTest.uri == null) {
			return;
		}

		Date date = new Date();
		// Taken before any item is generated, so every item timestamp, being now plus a positive
		// offset, falls after it.
		testStart = date;
		for (int i = 0; i < 20; i++) {
			TestItem item = genereteFileItem();
			Element msg = packetFromItem(item);
			repo.archiveMessage(item.getOwner(), item.getBuddy(), item.getTimestamp(), msg, item.getId(), null);
			// Appended in archiving order; later tests index into this list, for example get(9) as
			// the paging anchor.
			allFiles.add(item);
		}

		Query crit = repo.newQuery();
		crit.setQuestionerJID(owner);
		crit.setStart(date);
		crit.getRsm().setMax(1);
		// The consumer is empty with max 1, because only the RSM total count is checked, and it
		// must be 20.
		repo.queryItems((QueryCriteria) crit, (query, item) -> {
		});

		Assert.assertEquals("Invalid count of archived messages", 20, crit.getRsm().getCount().intValue());
	}

	@Test
	public void test2_queryAllFiles() throws RepositoryException, ComponentException {
		// Filters only by the owner's domain and bare JID; an RSM max of 100 covers all 20
		// archived files.
		FileQuery query = new FileQuery(BareJID.bareJIDInstanceNS(owner.getDomain()), owner.getBareJID(), null, null, null,
										null, null, null, null);
		RSM rsm = new RSM(100);

		List<FileItem> expected = allFiles.stream().map(this::mapToFileItem).collect(Collectors.toList());

		List<FileItem> items = repo.queryFiles(query, rsm).collect(Collectors.toList());
		// Compares field by field for each expected index, so the repository must return at least
		// as many items as were archived, in the same order.
		for (int i = 0; i< expected.size(); i++) {
			FileItem i1 = expected.get(i);
			FileItem i2 = items.get(i);
			Assert.assertEquals(i1.getId(), i2.getId());
			Assert.assertEquals(i1.getURL(), i2.getURL());
			Assert.assertEquals(i1.getName(), i2.getName());
			Assert.assertEquals(i1.getDescription(), i2.getDescription());
			Assert.assertEquals(i1.getMediaType(), i2.getMediaType());
			Assert.assertEquals(i1.getSize(), i2.getSize());
		}
		Assert.assertEquals(20, rsm.getCount().intValue());
	}

	@Test
	public void test3_queryFirst10Files() throws RepositoryException, ComponentException {
		FileQuery query = new FileQuery(BareJID.bareJIDInstanceNS(owner.getDomain()), owner.getBareJID(), null, null, null,
										null, null, null, null);
		RSM rsm = new RSM(10);

		// The first page of 10 must equal the first 10 archived items, while the count still
		// reports the total of 20.
		List<FileItem> expected = allFiles.stream().limit(10).map(this::mapToFileItem).collect(Collectors.toList());

		List<FileItem> items = repo.queryFiles(query, rsm).collect(Collectors.toList());
		Assert.assertEquals(expected, items);
		Assert.assertEquals(20, rsm.getCount().intValue());
	}

	@Test
	public void test4_queryAfterFiles() throws RepositoryException, ComponentException {
		FileQuery query = new FileQuery(BareJID.bareJIDInstanceNS(owner.getDomain()), owner.getBareJID(), null, null, null,
										null, null, null, null);
		RSM rsm = new RSM(10);
		// Paging after the id of the tenth item (index 9) must return items 11 to 20.
		rsm.setAfter(allFiles.get(9).id);

		List<FileItem> expected = allFiles.stream().skip(10).map(this::mapToFileItem).collect(Collectors.toList());

		List<FileItem> items = repo.queryFiles(query, rsm).collect(Collectors.toList());
		Assert.assertEquals(expected, items);
		Assert.assertEquals(20, rsm.getCount().intValue());
	}

	@Test
	public void test5_queryBuddy1Files() throws RepositoryException, ComponentException {
		FileQuery query = new FileQuery(BareJID.bareJIDInstanceNS(owner.getDomain()), owner.getBareJID(), buddies[0].getBareJID(), null, null,
										null, null, null, null);
		RSM rsm = new RSM(100);

		// Test items hold the exact JID instances from buddies, so equals selects exactly the
		// items sent to buddies[0].
		List<FileItem> expected = allFiles.stream()
				.filter(item -> buddies[0].equals(item.getBuddy()))
				.map(this::mapToFileItem)
				.collect(Collectors.toList());

		List<FileItem> items = repo.queryFiles(query, rsm).collect(Collectors.toList());
		Assert.assertEquals(expected, items);
		Assert.assertEquals(expected.size(), rsm.getCount().intValue());
	}

	@Test
	public void test5_queryDomainFiles() throws RepositoryException, ComponentException {
		// No owner is given, only the domain and a start of testStart, and all 20 items are still
		// expected.
		FileQuery query = new FileQuery(BareJID.bareJIDInstanceNS(owner.getDomain()), null,
										null, testStart, null,
										null, null, null, null);
		RSM rsm = new RSM(100);

		List<FileItem> expected = allFiles.stream()
				.map(this::mapToFileItem)
				.collect(Collectors.toList());

		List<FileItem> items = repo.queryFiles(query, rsm).collect(Collectors.toList());
		Assert.assertEquals(expected, items);
		Assert.assertEquals(expected.size(), rsm.getCount().intValue());
	}

	@Test
	public void test6_queryFilesByMediaType() throws RepositoryException, ComponentException {
		// The test does nothing unless some item has a non-null media type.
		Optional<String> mediaType = allFiles.stream().map(TestItem::getMetadata).map(FileMetadata::getMediaType).filter(
				Objects::nonNull).findFirst();
		if (mediaType.isPresent()) {

			FileQuery query = new FileQuery(BareJID.bareJIDInstanceNS(owner.getDomain()), owner.getBareJID(), null, null, null,
											null, mediaType.get(), null, null);
			RSM rsm = new RSM(100);

			List<FileItem> expected = allFiles.stream()
					.filter(item -> mediaType.get().equals(item.getMetadata().getMediaType()))
					.map(this::mapToFileItem)
					.collect(Collectors.toList());

			List<FileItem> items = repo.queryFiles(query, rsm).collect(Collectors.toList());
			Assert.assertEquals(expected, items);
			Assert.assertEquals(expected.size(), rsm.getCount().intValue());
		}
	}

	@Test
	public void test7_queryFilesByContains() throws RepositoryException, ComponentException {
		Optional<String> contains = allFiles.stream().map(TestItem::getMetadata).map(FileMetadata::getName).filter(
				Objects::nonNull).findFirst();
		if (contains.isPresent()) {
			FileQuery query = new FileQuery(BareJID.bareJIDInstanceNS(owner.getDomain()), owner.getBareJID(), null, null, null,
											contains.get(), null, null, null);
			RSM rsm = new RSM(100);

			// Searches by one full generated name and expects only the first item with that name,
			// so a second item with the same name would make it fail.
			List<FileItem> expected = allFiles.stream()
					.filter(item -> contains.get().equals(item.getMetadata().getName()))
					.limit(1)
					.map(this::mapToFileItem)
					.collect(Collectors.toList());

			List<FileItem> items = repo.queryFiles(query, rsm).collect(Collectors.toList());
			Assert.assertEquals(expected, items);
			Assert.assertEquals(expected.size(), rsm.getCount().intValue());
		}
	}

	@Test
	public void test8_removeItems() throws RepositoryException, ComponentException {
		Query crit = repo.newQuery();
		crit.setQuestionerJID(owner);
		crit.setStart(testStart);

		List<Item> msgs = new ArrayList<>();
		// Collects every item since testStart first so the removal below is shown to act on
		// existing data.
		repo.queryItems((QueryCriteria) crit, (query, item) -> {
			msgs.add(item);
		});

		Assert.assertNotEquals("No messages in repository to execute test - we should have some already",
							   0, msgs.size());

		// The end bound is now + 1,000,000 ms; the largest offset from 20 calls is 1 + 19 × 19 =
		// 362, which is 36.2 s, so every archived timestamp falls inside the range.
		repo.removeItems(owner.getBareJID(), null, testStart, new Date(System.currentTimeMillis() + 1000000));

		msgs.clear();
		repo.queryItems((QueryCriteria) crit, (query, item) -> {
			msgs.add(item);
		});

		Assert.assertEquals("Still some messages, while in this duration all should be deleted",
							0, msgs.size());
	}

	/**
	 * Record of what was archived: owner bare JID, buddy full JID, timestamp, message id and file
	 * metadata.
	 */
	private class TestItem {
		private final BareJID owner;
		private final JID buddy;
		private final Date timestamp;
		private final String id;
		private final FileMetadata metadata;

		public TestItem(BareJID owner, JID buddy, Date timestamp, String id, FileMetadata metadata) {
			this.owner = owner;
			this.buddy = buddy;
			this.timestamp = timestamp;
			this.metadata = metadata;
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public BareJID getOwner() {
			return owner;
		}

		public JID getBuddy() {
			return buddy;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		public FileMetadata getMetadata() {
			return metadata;
		}
	}

	/**
	 * Reduces the buddy to its bare JID and copies the metadata fields, giving the FileItem that
	 * query results are compared against.
	 */
	protected FileItem mapToFileItem(TestItem item) {
		return new JDBCUnifiedArchiveRepository.FileItem(item.getOwner(), item.getBuddy().getBareJID(),  item.getTimestamp(),
						   item.getId(), item.getMetadata().getURL(), item.getMetadata().getMediaType(),
						   item.getMetadata().getName(), item.getMetadata().getDescription(),
							item.getMetadata().getSize());
	}
}
