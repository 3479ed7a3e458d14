<?xml version="1.0" encoding="UTF-8"?>
<!-- Search form (full text, then attribute search for one area) and the result list. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:variable name="action" select="string(/*/srchFormSimple/action)"/>
  <xsl:variable name="attrMode" select="$action = 'searchAttr.sap'"/>

  <xsl:template match="/">
    <xsl:variable name="title">
      <xsl:call-template name="label"><xsl:with-param name="id" select="'title.search'"/></xsl:call-template>
    </xsl:variable>
    <html>
      <xsl:call-template name="head">
        <xsl:with-param name="title" select="$title"/>
      </xsl:call-template>
      <body>
        <xsl:call-template name="menu"/>
        <h1><xsl:value-of select="$title"/></h1>
        <xsl:call-template name="messages"/>
        <xsl:if test="/*/searchErrors/searchError">
          <ul>
            <xsl:for-each select="/*/searchErrors/searchError">
              <li><strong><xsl:value-of select="."/></strong></li>
            </xsl:for-each>
          </ul>
        </xsl:if>
        <form method="post" action="{$action}">
          <table>
            <tr>
              <td><xsl:call-template name="label"><xsl:with-param name="id" select="'label.searchString'"/></xsl:call-template></td>
              <td><input type="text" name="SRCHSTRING" size="60" value="{/*/input[@name = 'SRCHSTRING']/@value}"/></td>
            </tr>
            <tr>
              <td><xsl:call-template name="label"><xsl:with-param name="id" select="'label.area'"/></xsl:call-template></td>
              <td>
                <xsl:choose>
                  <xsl:when test="$attrMode">
                    <xsl:variable name="sel" select="/*/select[@name = 'AREA']/options/option[@selected = 'yes']"/>
                    <input type="hidden" name="AREA" value="{$sel/value}"/>
                    <xsl:value-of select="$sel/text"/>
                  </xsl:when>
                  <xsl:otherwise>
                    <select name="AREA">
                      <xsl:for-each select="/*/select[@name = 'AREA']/options/option">
                        <option value="{value}">
                          <xsl:if test="@selected = 'yes'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
                          <xsl:value-of select="text"/>
                        </option>
                      </xsl:for-each>
                    </select>
                  </xsl:otherwise>
                </xsl:choose>
              </td>
            </tr>
            <tr>
              <td><xsl:call-template name="label"><xsl:with-param name="id" select="'label.noOfHits'"/></xsl:call-template></td>
              <td><input type="text" name="NOOFHITS" size="4" value="{/*/input[@name = 'NOOFHITS']/@value}"/></td>
            </tr>
            <xsl:if test="not($attrMode)">
              <tr>
                <td><xsl:call-template name="label"><xsl:with-param name="id" select="'label.withAttr'"/></xsl:call-template></td>
                <td>
                  <input type="checkbox" name="withAttr" value="on">
                    <xsl:if test="/*/input[@name = 'withAttr']/@selected = 'yes'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
                  </input>
                </td>
              </tr>
            </xsl:if>
            <xsl:for-each select="/*/area/input | /*/area/select">
              <tr>
                <td><xsl:value-of select="text"/></td>
                <td>
                  <xsl:choose>
                    <xsl:when test="self::select">
                      <select name="{@name}">
                        <xsl:for-each select="options/option">
                          <option value="{value}"><xsl:value-of select="text"/></option>
                        </xsl:for-each>
                      </select>
                    </xsl:when>
                    <xsl:otherwise>
                      <input type="text" name="{@name}" size="{@size}" maxlength="{@maxlength}" value="{@value}"/>
                    </xsl:otherwise>
                  </xsl:choose>
                </td>
              </tr>
            </xsl:for-each>
          </table>
          <input type="submit">
            <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.startSearch'"/></xsl:call-template></xsl:attribute>
          </input>
          <xsl:text> </xsl:text>
          <a href="resetSearch.sap"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.resetSearch'"/></xsl:call-template></a>
        </form>

        <xsl:if test="/*/searchResults/searchResult">
          <h2><xsl:call-template name="label"><xsl:with-param name="id" select="'label.results'"/></xsl:call-template></h2>
          <table border="1">
            <xsl:for-each select="/*/searchResults/searchResult">
              <xsl:variable name="rq" select="concat('_CLASS=', loioClass, '&amp;_LOIO=', loioId)"/>
              <tr>
                <td><xsl:value-of select="index"/></td>
                <td><a href="content_get.sap?{$rq}"><xsl:value-of select="description"/></a></td>
                <td><xsl:value-of select="ranking"/></td>
                <td><a href="showAttributes.sap?{$rq}"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.attributes'"/></xsl:call-template></a></td>
              </tr>
            </xsl:for-each>
          </table>
          <p>
            <xsl:if test="normalize-space(/*/moreSrchPrev) = 'yes'">
              <a href="srchPrev.sap"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.previous'"/></xsl:call-template></a>
              <xsl:text> </xsl:text>
            </xsl:if>
            <xsl:if test="normalize-space(/*/moreSrchNext) = 'yes'">
              <a href="srchNext.sap"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.next'"/></xsl:call-template></a>
            </xsl:if>
          </p>
        </xsl:if>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
