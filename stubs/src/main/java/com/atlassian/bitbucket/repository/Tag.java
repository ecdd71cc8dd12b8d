// Stand-in for the host's API.
package com.atlassian.bitbucket.repository;

public interface Tag extends Ref {
}
