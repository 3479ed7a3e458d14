<?xml version="1.0" encoding="UTF-8"?>
<!-- Structures that contain the object; each entry shows the object inside that structure. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:variable name="title">
      <xsl:call-template name="label"><xsl:with-param name="id" select="'title.whereUsed'"/></xsl:call-template>
    </xsl:variable>
    <html>
      <xsl:call-template name="head">
        <xsl:with-param name="title" select="$title"/>
      </xsl:call-template>
      <body>
        <xsl:call-template name="menu"/>
        <h1><xsl:value-of select="$title"/></h1>
        <xsl:call-template name="messages"/>
        <xsl:choose>
          <xsl:when test="/*/whereUsedResults/whereUsedItem">
            <ol>
              <xsl:for-each select="/*/whereUsedResults/whereUsedItem">
                <li>
                  <a href="contentShow.sap?_SCLASS={@strucClass}&amp;_SLOIO={@strucId}&amp;_CLASS={@contentClass}&amp;_LOIO={@contentId}">
                    <xsl:value-of select="@description"/>
                  </a>
                </li>
              </xsl:for-each>
            </ol>
          </xsl:when>
          <xsl:otherwise>
            <p><xsl:call-template name="label"><xsl:with-param name="id" select="'label.noWhereUsed'"/></xsl:call-template></p>
          </xsl:otherwise>
        </xsl:choose>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
