/*
 * Checks what RUN requests through SarmCartridge leave in the SARM Oracle tables: SRQ log rows
 * with vendor string substitutions applied, info parameters, and large return data read back
 * through LargeDataDAO. addCartridge compiles the cartridge, clears rows for SRQ ids 701 and 702,
 * installs a substitution rule for vendor SARMV, and connects SARM_DEV once for both tests. rows()
 * turns query results into pipe-joined strings for comparison. The large-data test also makes the
 * save fail by renaming a database function, then renames it back.
 */
package com.brivanex.activation.jinterpreter;

import static org.junit.Assert.assertEquals;

import com.brivanex.activation.dao.LargeDataDAO;
import com.brivanex.activation.protocol.du.CDU;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** SRQ log, info parameters and large return data that RUN requests leave in SARM. */
public class SarmDataTest extends JInterpTestBase {

    @BeforeClass
    public static void addCartridge() throws Exception {
        Files.copy(Paths.get("src/test/resources/cartridges/SarmCartridge.java"), cartridges.resolve("SarmCartridge.java"));
        compile(cartridges.resolve("SarmCartridge.java"));
        // For vendor SARMV, every match of secret:\w+ is replaced with secret:***. Older rows for
        // 701 and 702 are removed so the counts below start from zero.
        sql("delete from tbl_srq_log where srq_id in (701, 702)", "delete from tbl_info_parm where srq_id in (701, 702)",
            "delete from tbl_ne_strsub where ne_vendor = 'SARMV'",
            "insert into tbl_ne_strsub (ne_vendor, strsub_type, description, ne_str_pattern, ne_replace_pattern)"
                + " values ('SARMV', 'HIDE', 'hide secrets', 'secret:\\w+', 'secret:***')");
        assertEquals(100, connectSocket("SARM_DEV", false).intData(0));
    }

    /**
     * Each row becomes its columns joined by "|" in select order, e.g. "WO-701|2|ANSWER|...". A
     * null in a later column appears as the text null. Connection, statement and result set are
     * closed on return.
     */
    static List<String> rows(String query) throws Exception {
        List<String> rows = new ArrayList<String>();
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + DB_PORT + ":asap", "asap", "asap");
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                String row = rs.getString(1);
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
                    row += "|" + rs.getString(i);
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void runLogsEventsWithSubstitutionsAndInfoParameters() throws Exception {
        // The reply's ANSWER keeps the raw secret:abc, while the logged command and response below
        // are masked.
        CDU reply = run("SarmCartridge", "logged", "SARM_DEV", "SRQ_ID=701", "ASDL_UNID=3", "WO_ID=WO-701", "CSDL_SEQ_NO=2",
            "NE_VENDOR=SARMV", "COMMAND=SET secret:abc", "REPEAT=16");
        assertEquals("OK SET secret:abc", param(reply, "ANSWER"));

        List<String> log = rows("select event_type, event_text from tbl_srq_log where srq_id = 701 and asdl_unid = 3 order by log_seq");
        // With REPEAT=16, the log for SRQ 701, ASDL 3 holds 33 rows ordered by log_seq. The masked
        // command and response sit at indexes 28 and 29, and the exit row comes last at 32.
        assertEquals(33, log.size());
        assertEquals(Arrays.asList("NE_CMD|SET secret:***", "NE_RESP|OK SET secret:***"), log.subList(28, 30));
        assertEquals("INFO|ASDL Exit (SUCCEED)", log.get(32));
        // Info parameters keep the unmasked answer, so the substitution is applied to the SRQ log
        // only. The second parameter is stored under group PORTS with value hint X.
        assertEquals(Arrays.asList("WO-701|2|ANSWER|OK SET secret:abc|NE|N", "WO-701|2|PORT_XML|<port/>|PORTS|X"),
            rows("select wo_id, csdl_seq_no, parm_lbl, parm_vlu, parm_grp, vlu_hint from tbl_info_parm where srq_id = 701 order by parm_seq"));

        // infoOnly writes one info parameter and no log row for SRQ 702.
        run("SarmCartridge", "infoOnly", "SARM_DEV", "SRQ_ID=702", "WO_ID=WO-702", "CSDL_SEQ_NO=4");
        assertEquals(Arrays.asList("WO-702|4|STATE|ACTIVE|LINE|N"),
            rows("select wo_id, csdl_seq_no, parm_lbl, parm_vlu, parm_grp, vlu_hint from tbl_info_parm where srq_id = 702"));
        assertEquals(0, rows("select 1 from tbl_srq_log where srq_id = 702").size());
    }

    @Test
    public void largeReturnValueIsStoredAndItsReferenceReturned() throws Exception {
        // The text is 2000 copies of abc. The fifth CDU of the reply carries G and REPORT, the
        // stored key in atom 2 and T in atom 3. Reading that key through LargeDataDAO returns the
        // full 6000-byte text.
        CDU reply = run("SarmCartridge", "large", "SARM_DEV", "TEXT=abc", "COUNT=2000");
        assertEquals(Arrays.asList("G", "REPORT"), atoms(reply.getCDU(4)).subList(0, 2));
        assertEquals("T", reply.getCDU(4).data(3));
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + DB_PORT + ":asap", "asap", "asap")) {
            Object[] data = new LargeDataDAO(c, null).getLargeData(new BigDecimal[] {new BigDecimal(reply.getCDU(4).data(2))});
            assertEquals(String.join("", Collections.nCopies(2000, "abc")), new String((byte[]) data[0]));
        }

        // Renaming SSP_new_large_data makes saving large data fail. The finally block renames it
        // back even if run throws, so later runs still find it.
        sql("alter function SSP_new_large_data rename to SSP_new_large_data_off");
        try {
            reply = run("SarmCartridge", "large", "SARM_DEV", "TEXT=x", "COUNT=10");
        } finally {
            sql("alter function SSP_new_large_data_off rename to SSP_new_large_data");
        }
        // The failed save turns the reply into FAIL with a message, with RETURN_PARAMS_FAIL in the
        // fourth CDU and only four CDUs, so there is no large-data reference CDU.
        assertEquals(Arrays.asList("FAIL", "Failed to save large return parameters to SARM database."), atoms(reply.getCDU(1)));
        assertEquals("RETURN_PARAMS_FAIL", reply.getCDU(3).data(0));
        assertEquals(4, reply.size());
    }
}
