/*
 * Parses the output of git log --pretty=format:%H --shortstat into a Diffs map keyed by commit
 * hash. Each commit prints its hash line, then a stat line and a blank line only if it changed
 * files. A hash followed directly by another hash therefore has no stat and is skipped. getOutput
 * returns the map that processReader fills.
 */
package com.norvonex.bitbucket.graphs.service;

import com.atlassian.bitbucket.io.LineReader;
import com.atlassian.bitbucket.io.LineReaderOutputHandler;
import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.google.common.base.Charsets;
import com.norvonex.bitbucket.graphs.util.CommitsUtil;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class DiffShortstatOutputHandler extends LineReaderOutputHandler implements CommandOutputHandler<Diffs> {

    private Diffs diffs = new Diffs();

    public DiffShortstatOutputHandler() {
        super(Charsets.UTF_8);
    }

    @Override
    public Diffs getOutput() {
        return diffs;
    }

    @Override
    protected void processReader(LineReader reader) throws IOException {
        String commitId;
        String rawDiff;

        // Reads two lines; while the second is itself a hash, the first had no stat, so the window
        // slides down one line. It leaves commitId on the last hash and rawDiff on its stat line.
        for (commitId = reader.readLine(), rawDiff = reader.readLine();
             CommitsUtil.isSHA1(rawDiff);
             commitId = rawDiff, rawDiff = reader.readLine()) ; // skip hashes of commits without a shortstat line
        // Consumes the blank separator after a stat line.
        reader.readLine(); // skip empty line

        // Ends once either line read comes back null at end of stream.
        while (commitId != null && rawDiff != null) {
            Diff diff = new Diff.Builder().diff(rawDiff).build();

            // chomp strips any trailing line terminator from the hash before it becomes the key.
            diffs.add(StringUtils.chomp(commitId), diff);

            for (commitId = reader.readLine(), rawDiff = reader.readLine();
                 CommitsUtil.isSHA1(rawDiff);
                 commitId = rawDiff, rawDiff = reader.readLine()) ; // skip hashes of commits without a shortstat line
            reader.readLine(); // skip empty line
        }
    }
}
